package com.velvenix.liveev.trip

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID

/**
 * Process-wide, serial owner of the trip identity + terminal phase. Start
 * registration, recorder writer-token acquisition, and generation-guarded end
 * submission share one lock.
 */
class NavigationTripAuthority(
    private val newUuid: () -> String = { UUID.randomUUID().toString() },
    private val invariantSink: (String) -> Unit = {},
) : JournalLifecycleObserver {

    // Lazily built process-wide instance with the default random UUID source and a no-op invariant
    // sink; Kotlin's default lazy is synchronized, so concurrent first access yields a single
    // instance.
    companion object { val shared by lazy { NavigationTripAuthority() } }

    // The one monitor guarding the machine, both journal hooks and all three observer lists; being
    // a JVM monitor it is re-entrant, so nested use from the same thread does not block.
    private val lock = Any()
    // Holds all trip phase state; every access in this class goes through the lock, and it
    // receives the same newUuid source that also mints command ids here.
    private val machine = NavTripPhaseMachine(newUuid)

    // Null until activate; while null, a submission the machine sends to recording is rejected
    // with END_ATTEMPTED_WRITE_FAILED.
    private var markerWriter: NavigationTripEndAttemptedMarking? = null
    // Null until activate; while null, flushDurableHoldWrite stores nothing.
    private var holdRecorder: NavigationTripGuidanceHoldRecording? = null

    // Observers are held weakly so registration does not keep them alive; cleared references are
    // pruned on each add and publish, and an identity check stops the same object from being
    // registered twice.
    private val latchObservers = mutableListOf<WeakReference<NavigationTripTerminalLatchObserving>>()
    private val executorObservers =
        mutableListOf<WeakReference<NavigationTripTerminalExecutorObserving>>()
    private val guidancePhaseObservers =
        mutableListOf<WeakReference<NavigationTripGuidancePhaseObserving>>()

    // The hooks are installed under the lock before this object subscribes to lifecycle callbacks
    // and loads the stored hold, so a callback from the journal already finds a marker writer and
    // a recorder in place.
    fun activate(journal: ActiveTripJournalCoordinator) {
        synchronized(lock) {
            markerWriter = NavigationTripEndAttemptedMarking { cb -> journal.recordEndAttemptedMarker(cb) }
            holdRecorder = journal
        }

        journal.lifecycleObserver = this
        // Surviving hold intent comes back from durable storage and its
        // re-adoption is logged.
        journal.loadGuidanceHoldRecord { adoptLoadedGuidanceHoldRecord(it) }
    }

    // Absent or undecodable data makes decode return null and is ignored without a log line; a
    // decoded hold is handed to the machine under the lock and logged with its reason's wire form.
    private fun adoptLoadedGuidanceHoldRecord(data: ByteArray?) {
        val hold = NavigationTripDurableGuidanceHold.decode(data) ?: return
        synchronized(lock) { machine.adoptLoadedGuidanceHoldRecord(hold) }
        logGuidance("durableLoaded", hold.reason.wire)
    }

    val currentIdentity: NavigationTripServiceIdentity?
        get() = synchronized(lock) { machine.identity }

    /** Atomically validates and runs an operation under the authority lock. */
    fun performWhileCurrentIdentity(
        tripId: String,
        serviceEpoch: Long,
        operation: () -> Boolean,
    ): Boolean = synchronized(lock) {
        // The operation runs while the lock is held, so no registration, submission or journal
        // callback can change the identity between the check and the work; it must not wait on
        // another thread that needs this authority. A mismatch returns false without running it.
        if (!machine.isCurrentGuidanceIdentity(tripId, serviceEpoch)) false else operation()
    }

    fun mintPreTripIdentity(): NavigationTripServiceIdentity =
        synchronized(lock) { machine.mintPreTripIdentity() }

    fun clearPreTripIdentity(): Boolean =
        synchronized(lock) { machine.clearPreTripIdentity() }

    fun liveTripIdentityWrittenBy(sourceToken: String): NavigationTripServiceIdentity? =
        synchronized(lock) { machine.liveTripIdentityWrittenBy(sourceToken) }

    val liveWriterSourceToken: String?
        get() = synchronized(lock) { machine.liveWriterSourceToken() }

    // Returns null when the machine retired nothing for this token; otherwise the guidance phase
    // is published and the new target is returned as well.
    fun retireUncommittedWriterIdentity(sourceToken: String): NavigationTripGuidanceTarget? {
        val retired = synchronized(lock) { machine.retireUncommittedWriter(sourceToken) }
        if (!retired) return null
        return publishGuidancePhase()
    }

    val pendingTerminal: NavigationTripTerminalCommand?
        get() = synchronized(lock) { machine.pendingTerminal() }

    val terminalLatch: NavigationTripTerminalLatch?
        get() = synchronized(lock) { machine.latch }

    /** ONE locked resolution of the full terminal-delivery target. */
    val terminalTarget: NavigationTripTerminalTarget
        get() = synchronized(lock) { machine.terminalTarget() }

    fun isTerminated(tripId: String): Boolean =
        synchronized(lock) { machine.isTerminated(tripId) }

    fun rejectsTripEvent(tripId: String?, serviceEpoch: Long?): Boolean =
        synchronized(lock) { machine.rejectsTripEvent(tripId, serviceEpoch) }

    fun registerGuidanceStart(tripId: String): NavigationTripGuidanceStartDecision {
        // Only the terminal latch is consulted, so any trip id the machine does not report as
        // terminated is admitted; the lock is released before the refusal is logged.
        if (synchronized(lock) { machine.isTerminated(tripId) }) {
            TripLog.i("LiveEV trip service: guidance start REFUSED — trip is latched terminal.")
            return NavigationTripGuidanceStartDecision.Refused(
                NavigationTripGuidanceStartRefusal.TRIP_TERMINATED,
            )
        }
        return NavigationTripGuidanceStartDecision.Admitted
    }

    fun addTerminalLatchObserver(observer: NavigationTripTerminalLatchObserving) {
        // The value of also is discarded: the block yields machine.latch, which is read in the
        // same locked step as registration and delivered right away outside the lock, so a new
        // observer starts from the current latch.
        val latch = synchronized(lock) {
            observer.also {
                latchObservers.removeAll { it.get() == null }
                if (latchObservers.none { it.get() === observer })
                    latchObservers += WeakReference(observer)
            }
            machine.latch
        }
        observer.navigationTripTerminalLatchChanged(latch)
    }

    fun removeTerminalLatchObserver(observer: NavigationTripTerminalLatchObserving) {
        synchronized(lock) {
            // Also prunes cleared references; removing an observer that was never added changes
            // nothing else.
            latchObservers.removeAll { it.get() == null || it.get() === observer }
        }
    }

    fun addTerminalExecutorObserver(observer: NavigationTripTerminalExecutorObserving) {
        val registration = synchronized(lock) {
            observer.also {
                executorObservers.removeAll { it.get() == null }
                if (executorObservers.none { it.get() === observer })
                    executorObservers += WeakReference(observer)
            }
            machine.executor?.registration
        }
        observer.navigationTripTerminalExecutorChanged(registration)
    }

    fun registerTerminalExecutor(
        tripId: String,
        runtimeGeneration: Long,
        ownerKind: NavigationTripTerminalExecutorOwner,
        run: (
            NavigationTripTerminalCommand,
            (Boolean) -> Unit,
        ) -> Unit,
    ): NavigationTripTerminalExecutorRegistrationOutcome {
        // The machine decides under the lock; logging, publishing and any replay happen after
        // release, so the executor's run function is never called while the lock is held.
        val outcome = synchronized(lock) {
            machine.registerTerminalExecutor(tripId, runtimeGeneration, ownerKind, run)
        }
        when (outcome) {
            is NavTripPhaseMachine.TerminalRegistration.Refused -> {
                logExecutor("registerRefused", outcome.refusal.wire)
                return NavigationTripTerminalExecutorRegistrationOutcome.Refused(outcome.refusal)
            }

            is NavTripPhaseMachine.TerminalRegistration.Idempotent -> {
                // A repeat registration from the same runtime returns the existing registration
                // without republishing or replaying anything.
                logExecutor("registerIdempotent", "sameRuntime")
                return NavigationTripTerminalExecutorRegistrationOutcome.Registered(outcome.registration)
            }

            // Duplicate goes through reportInvariantViolation, which reaches invariantSink, before
            // the refusal is returned.
            NavTripPhaseMachine.TerminalRegistration.Duplicate -> {
                reportInvariantViolation("duplicateTerminalExecutor")
                logExecutor("registerRefused", "duplicateExecutor")
                return NavigationTripTerminalExecutorRegistrationOutcome.Refused(
                    NavigationTripTerminalExecutorRefusal.DUPLICATE_EXECUTOR,
                )
            }

            is NavTripPhaseMachine.TerminalRegistration.Registered -> {
                logExecutor("registered", ownerKind.wire)
                // Observers learn of the new registration before any replay starts, so they
                // already see the executor that carries the recovered command.
                publishExecutor(outcome.registration)
                // Replay the pending obligation exactly once through the newly
                // registered executor.
                outcome.replay?.let { recovered ->
                    invokeExecutorOnce(recovered.commandId, recovered) { ran ->
                        logExecutor(
                            if (ran) "executorRecovered" else "executorRecoveryFailed",
                            recovered.reason.wire,
                        )
                    }
                }
                return NavigationTripTerminalExecutorRegistrationOutcome.Registered(
                    outcome.registration,
                )
            }
        }
    }

    fun unregisterTerminalExecutor(
        tripId: String,
        runtimeGeneration: Long,
    ): Boolean {
        // False when the machine has nothing to remove for this trip and generation; only an
        // actual removal is logged and publishes a null registration.
        if (!synchronized(lock) { machine.unregisterTerminalExecutor(tripId, runtimeGeneration) }) {
            return false
        }
        logExecutor("unregistered", "owner")
        publishExecutor(null)
        return true
    }

    fun hasTerminalExecutor(tripId: String): Boolean =
        synchronized(lock) { machine.hasTerminalExecutor(tripId) }

    val terminalExecutorRegistration: NavigationTripTerminalExecutorRegistration?
        get() = synchronized(lock) { machine.executor?.registration }

    val terminalExecutorLifecycleSnapshot: NavigationTripTerminalExecutorLifecycleSnapshot
        get() = synchronized(lock) { machine.terminalExecutorLifecycleSnapshot() }

    // Turns an end request into at most one executor run: the machine either settles it at once
    // (Complete) or asks for a marker-backed submission, and that submission's outcome decides
    // whether the executor runs.
    fun submitTerminalThroughRegisteredExecutor(
        tripId: String,
        reason: NavigationTripTerminalReason,
        completion: (NavigationTripExecutorTerminalOutcome) -> Unit,
    ) {
        val decision = synchronized(lock) {
            machine.beginTerminalThroughExecutor(tripId, reason)
        }
        when (decision) {
            is NavTripPhaseMachine.ExecutorTerminalDecision.Complete -> {
                logExecutor(decision.logDecision, decision.logReason)
                completion(decision.outcome)
                return
            }

            is NavTripPhaseMachine.ExecutorTerminalDecision.Submit -> Unit
        }

        // Lowercased with Locale.ROOT so the id's casing does not depend on the device locale;
        // with the default source this is a random UUID string.
        val commandId = newUuid().lowercase(Locale.ROOT)
        submitTerminal(
            NavigationTripTerminalCommand(
                commandId = commandId,
                tripId = decision.tripId,
                expectedServiceEpoch = decision.serviceEpoch,
                reason = reason,
            ),
        ) { submission ->
            when (submission) {
                is NavigationTripTerminalSubmission.Accepted -> {
                    // The command is rebuilt with the id carried by the submission rather than the
                    // local commandId, so the executor runs under the id that was accepted.
                    invokeExecutorOnce(
                        submission.commandId,
                        NavigationTripTerminalCommand(
                            submission.commandId,
                            decision.tripId, decision.serviceEpoch,
                            reason,
                        ),
                    ) { ran ->
                        completion(
                            if (ran) {
                                // invokeExecutorOnce also reports true for a coalesced repeat, so
                                // that case surfaces here as Executed, not Refused.
                                NavigationTripExecutorTerminalOutcome.Executed(submission.commandId)
                            } else {
                                NavigationTripExecutorTerminalOutcome.Refused(
                                    NavigationTripExecutorTerminalRefusal.EXECUTOR_FAILED,
                                )
                            },
                        )
                    }
                }

                is NavigationTripTerminalSubmission.Coalesced -> {
                    logExecutor("terminalCoalesced", reason.wire)
                    completion(NavigationTripExecutorTerminalOutcome.Coalesced(submission.commandId))
                }

                is NavigationTripTerminalSubmission.Rejected -> {
                    // The machine's clearTerminalWitnessIfIdle runs before the caller is told of
                    // the host rejection.
                    synchronized(lock) { machine.clearTerminalWitnessIfIdle() }
                    logExecutor("terminalRefused", "hostRejected")
                    completion(
                        NavigationTripExecutorTerminalOutcome.Refused(
                            NavigationTripExecutorTerminalRefusal.HOST_REJECTED,
                        ),
                    )
                }
            }
        }
    }

    // MARK: - Terminal executor runtime

    private fun invokeExecutorOnce(
        commandId: String,
        command: NavigationTripTerminalCommand,
        completion: (Boolean) -> Unit,
    ) {
        // The machine decides once, under the lock, whether this command id may run; the executor
        // itself is called after release and receives the caller's completion unchanged.
        when (val invocation = synchronized(lock) { machine.invokeExecutorOnce(commandId, command) }) {
            NavTripPhaseMachine.ExecutorInvocation.Missing -> {
                logExecutor("executorMissing", "atInvoke")
                completion(false)
            }

            NavTripPhaseMachine.ExecutorInvocation.Coalesced -> {
                logExecutor("executorCoalesced", "sameCommand")
                // A repeat of the same command counts as success without running the executor
                // again.
                completion(true)
            }

            is NavTripPhaseMachine.ExecutorInvocation.Run -> {
                logExecutor("executorInvoked", command.reason.wire)
                invocation.run(command, completion)
            }
        }
    }

    // Strong references are snapshotted under the lock and called outside it, so an observer may
    // call back into the authority; an observer added after the snapshot misses this publish.
    private fun publishExecutor(registration: NavigationTripTerminalExecutorRegistration?) {
        val observers = synchronized(lock) {
            executorObservers.removeAll { it.get() == null }
            executorObservers.mapNotNull { it.get() }
        }
        observers.forEach { it.navigationTripTerminalExecutorChanged(registration) }
    }

    // It logs first and then hands the code to the injected sink, which does nothing by default.
    fun reportInvariantViolation(code: String) {
        TripLog.i("[trip-executor] invariant=$code")
        invariantSink(code)
    }

    // The executor fields are read in a separate locked step, so they reflect the moment of
    // logging, not the decision being logged. With no executor the line shows execGen=0
    // owner=none; generations print unsigned, so -1L shows as 18446744073709551615.
    private fun logExecutor(decision: String, reason: String) {
        val (execGeneration, owner) = synchronized(lock) {
            machine.executor?.registration?.let {
                it.executorGeneration to it.ownerKind.wire
            } ?: (0L to "none")
        }
        TripLog.i(
            "[trip-executor] decision=$decision reason=$reason "
                + "execGen=${execGeneration.toULong()} owner=$owner",
        )
    }

    // MARK: - Guidance (pause/resume)

    val guidanceTarget: NavigationTripGuidanceTarget
        get() = synchronized(lock) { machine.guidanceTarget() }

    val guidancePhaseEnvelope: NavigationTripGuidanceEnvelope
        get() = synchronized(lock) { machine.guidanceEnvelope() }

    val guidanceHold: NavigationTripGuidanceHold?
        get() = synchronized(lock) { machine.guidanceHold() }

    val hasLiveGuidanceExecutor: Boolean
        get() = synchronized(lock) { machine.guidanceExecutor != null }

    internal val debugStoredGuidanceHoldForTesting: NavigationTripGuidanceHold?
        get() = synchronized(lock) { machine.guidanceHoldState }

    internal val debugStoredGuidanceExecutorForTesting: NavigationTripGuidanceExecutorRegistration?
        get() = synchronized(lock) { machine.guidanceExecutor?.registration }

    // Same shape as the latch observer: register and read the target in one locked step, then
    // deliver the current target outside the lock.
    fun addGuidancePhaseObserver(observer: NavigationTripGuidancePhaseObserving) {
        val target = synchronized(lock) {
            guidancePhaseObservers.removeAll { it.get() == null }
            if (guidancePhaseObservers.none { it.get() === observer })
                guidancePhaseObservers += WeakReference(observer)
            machine.guidanceTarget()
        }
        observer.navigationTripGuidancePhaseChanged(target)
    }

    fun removeGuidancePhaseObserver(observer: NavigationTripGuidancePhaseObserving) {
        synchronized(lock) {
            guidancePhaseObservers.removeAll { it.get() == null || it.get() === observer }
        }
    }

    fun registerGuidanceExecutor(
        tripId: String,
        runtimeGeneration: Long,
        ownerKind: NavigationTripGuidanceExecutorOwner,
        runtimeOwner: String? = null,
        run: (
            NavigationTripGuidanceCommand,
            (Boolean) -> Unit,
        ) -> Unit,
    ): NavigationTripGuidanceExecutorRegistrationOutcome {
        // Unlike the terminal path, a new guidance registration is not published to observers and
        // nothing is replayed.
        val outcome = synchronized(lock) {
            machine.registerGuidanceExecutor(tripId, runtimeGeneration, ownerKind, runtimeOwner, run)
        }
        when (outcome) {
            is NavTripPhaseMachine.GuidanceRegistration.Refused -> {
                logGuidance("registerRefused", outcome.refusal.wire)
                return NavigationTripGuidanceExecutorRegistrationOutcome.Refused(outcome.refusal)
            }
            is NavTripPhaseMachine.GuidanceRegistration.Refreshed -> {
                logGuidance("registerRefreshed", "sameRuntime")
                return NavigationTripGuidanceExecutorRegistrationOutcome.Registered(outcome.registration)
            }
            // Another runtime holds the slot; this is refused as DUPLICATE_EXECUTOR but, unlike
            // Duplicate, is not reported as an invariant violation.
            NavTripPhaseMachine.GuidanceRegistration.Competing -> {
                logGuidance("registerRefused", "competingRuntime")
                return NavigationTripGuidanceExecutorRegistrationOutcome.Refused(
                    NavigationTripGuidanceExecutorRefusal.DUPLICATE_EXECUTOR,
                )
            }
            NavTripPhaseMachine.GuidanceRegistration.Duplicate -> {
                reportInvariantViolation("duplicateGuidanceExecutor")
                logGuidance("registerRefused", "duplicateExecutor")
                return NavigationTripGuidanceExecutorRegistrationOutcome.Refused(
                    NavigationTripGuidanceExecutorRefusal.DUPLICATE_EXECUTOR,
                )
            }
            is NavTripPhaseMachine.GuidanceRegistration.Registered -> {
                logGuidance("registered", ownerKind.wire)
                return NavigationTripGuidanceExecutorRegistrationOutcome.Registered(outcome.registration)
            }
        }
    }

    fun unregisterGuidanceExecutor(
        tripId: String,
        runtimeGeneration: Long,
    ): Boolean {
        // A successful removal is only logged; no observer is notified.
        if (!synchronized(lock) { machine.unregisterGuidanceExecutor(tripId, runtimeGeneration) }) {
            return false
        }
        logGuidance("unregistered", "owner")
        return true
    }

    fun holdGuidanceKeepingRoute(
        tripId: String,
        reason: NavigationTripGuidanceHoldReason,
        completion: (NavigationTripGuidanceOutcome) -> Unit,
    ) {
        // The executor to call comes from the decision taken under the lock, so dispatch uses the
        // one that was current at decision time.
        when (val decision = synchronized(lock) { machine.hold(tripId, reason) }) {
            is NavTripPhaseMachine.GuidanceDecision.Refused -> {
                logGuidance("holdRefused", decision.refusal.wire)
                completion(NavigationTripGuidanceOutcome.Refused(decision.refusal))
            }
            is NavTripPhaseMachine.GuidanceDecision.AlreadyHeld -> {
                logGuidance("holdIdempotent", reason.wire)
                completion(NavigationTripGuidanceOutcome.AlreadyHeld(decision.tripId))
            }
            is NavTripPhaseMachine.GuidanceDecision.Moved -> {
                // The pending hold record goes to the recorder before logging, publishing and
                // dispatch, the same order used after terminal and journal transitions.
                flushDurableHoldWrite()
                logGuidance("held", reason.wire)
                publishGuidancePhase()
                dispatchGuidance(decision.command, decision.run) { actuation ->
                    completion(
                        NavigationTripGuidanceOutcome.Held(decision.command.commandId, actuation),
                    )
                }
            }
        }
    }

    fun resumeGuidance(
        tripId: String,
        completion: (NavigationTripGuidanceOutcome) -> Unit,
    ) {
        // Resume mirrors hold, except that an AlreadyHeld decision is passed through without a log
        // line.
        when (val decision = synchronized(lock) { machine.resume(tripId) }) {
            is NavTripPhaseMachine.GuidanceDecision.Refused -> {
                logGuidance("resumeRefused", decision.refusal.wire)
                completion(NavigationTripGuidanceOutcome.Refused(decision.refusal))
            }
            is NavTripPhaseMachine.GuidanceDecision.AlreadyHeld -> {
                completion(NavigationTripGuidanceOutcome.AlreadyHeld(decision.tripId))
            }
            is NavTripPhaseMachine.GuidanceDecision.Moved -> {
                flushDurableHoldWrite()
                logGuidance("resumed", decision.command.reason.wire)
                publishGuidancePhase()
                dispatchGuidance(decision.command, decision.run) { actuation ->
                    completion(
                        NavigationTripGuidanceOutcome.Resumed(decision.command.commandId, actuation),
                    )
                }
            }
        }
    }

    private fun dispatchGuidance(
        command: NavigationTripGuidanceCommand,
        run: (
            (
                NavigationTripGuidanceCommand,
                (Boolean) -> Unit,
            ) -> Unit
        )?,
        completion: (NavigationTripGuidanceActuation) -> Unit,
    ) {
        // A null run still follows a Moved decision, so the caller gets Held or Resumed with
        // NO_EXECUTOR as the actuation.
        if (run == null) {
            logGuidance("actuationSkipped", command.intent.wire)
            // Nothing to actuate in this process.
            completion(NavigationTripGuidanceActuation.NO_EXECUTOR)
            return
        }
        logGuidance("executorInvoked", command.intent.wire)
        // The executor's boolean is logged and then mapped: true to EXECUTOR_RAN, false to
        // EXECUTOR_FAILED.
        run(command) { ran ->
            logGuidance(
                if (ran) "executorRan" else "executorFailed",
                command.intent.wire,
            )
            completion(
                if (ran) NavigationTripGuidanceActuation.EXECUTOR_RAN
                else NavigationTripGuidanceActuation.EXECUTOR_FAILED,
            )
        }
    }

    // Every call bumps the phase generation, even when the target is unchanged, and reads the
    // target in the same locked step as the observer snapshot, so all observers of one publish get
    // the same target.
    private fun publishGuidancePhase(): NavigationTripGuidanceTarget {
        val (observers, target) = synchronized(lock) {
            machine.bumpGuidancePhaseGeneration()
            guidancePhaseObservers.removeAll { it.get() == null }
            guidancePhaseObservers.mapNotNull { it.get() } to machine.guidanceTarget()
        }
        observers.forEach { it.navigationTripGuidancePhaseChanged(target) }
        return target
    }

    // Record and recorder are read together under the lock and stored outside it; nothing is
    // written when the machine returns no record or activate has not run.
    private fun flushDurableHoldWrite() {
        val (record, writer) = synchronized(lock) {
            machine.takeDurableHoldWrite() to holdRecorder
        }
        if (record != null && writer != null) writer.storeGuidanceHoldRecord(record)
    }

    // Same pattern as logExecutor; a missing guidance executor or hold shows as 0.
    private fun logGuidance(decision: String, reason: String) {
        val (execGeneration, holdSequence) = synchronized(lock) {
            val execGeneration = machine.guidanceExecutor?.registration?.executorGeneration ?: 0L
            execGeneration to (machine.guidanceHoldState?.holdSequence ?: 0L)
        }
        TripLog.i(
            "[trip-guidance] decision=$decision reason=$reason "
                + "execGen=${execGeneration.toULong()} hold=${holdSequence.toULong()}",
        )
    }

    // Observers receive the latch the caller computed, not a fresh read taken at notification
    // time.
    private fun publishLatch(next: NavigationTripTerminalLatch?) {
        val observers = synchronized(lock) {
            latchObservers.removeAll { it.get() == null }
            latchObservers.mapNotNull { it.get() }
        }
        observers.forEach { it.navigationTripTerminalLatchChanged(next) }
    }

    /** Writes the lines drained from the phase machine to the trip log. */
    private fun emit(lines: List<String>) {
        lines.forEach { TripLog.i(it) }
    }

    // Entry for every terminal end: only a Record decision leads to the end-attempted marker
    // write, and finishRecording settles that write's outcome.
    fun submitTerminal(
        command: NavigationTripTerminalCommand,
        completion: (NavigationTripTerminalSubmission) -> Unit,
    ) {
        // markerWriter is read in the same locked step as the decision, so the writer used matches
        // the state the decision saw.
        val (decision, writer) = synchronized(lock) { machine.submit(command, completion) to markerWriter }

        when (decision) {
            is NavTripPhaseMachine.SubmitDecision.Complete -> {
                completion(decision.submission)
            }
            // Nothing is called now; the completion was already handed to machine.submit above.
            NavTripPhaseMachine.SubmitDecision.Joined -> Unit
            NavTripPhaseMachine.SubmitDecision.Record -> {
                // Without a writer the submission is settled as a marker write failure through
                // finishRecording, so the machine still sees the outcome and releases its waiters.
                if (writer == null) {
                    finishRecording(
                        command,
                        NavigationTripTerminalSubmission.Rejected(
                            NavigationTripTerminalRejection.END_ATTEMPTED_WRITE_FAILED,
                        ),
                        completion,
                    )
                    return
                }

                // Any failure of the marker write becomes END_ATTEMPTED_WRITE_FAILED; success
                // becomes Accepted with this command's id.
                writer.recordEndAttemptedMarker { result ->
                    finishRecording(
                        command,
                        result.fold(
                            onSuccess = {
                                NavigationTripTerminalSubmission.Accepted(command.commandId)
                            },
                            onFailure = {
                                NavigationTripTerminalSubmission.Rejected(
                                    NavigationTripTerminalRejection.END_ATTEMPTED_WRITE_FAILED,
                                )
                            },
                        ),
                        completion,
                    )
                }
            }
        }
    }

    private fun finishRecording(
        command: NavigationTripTerminalCommand,
        submission: NavigationTripTerminalSubmission,
        completion: (NavigationTripTerminalSubmission) -> Unit,
    ) {
        // finish and drainLog run in one locked step, so the emitted lines belong to this
        // transition.
        val (finish, lines) = synchronized(lock) {
            machine.finish(command, submission) to machine.drainLog()
        }

        // After the log lines, latch observers run before guidance observers, and a latch change
        // alone also republishes the guidance phase.
        emit(lines)
        // Persist any pending durable hold write before publishing.
        flushDurableHoldWrite()
        if (finish.latchChanged) publishLatch(finish.latchToPublish)
        if (finish.latchChanged || finish.guidancePhaseChanged) publishGuidancePhase()

        // The caller's completion runs first and then each waiter, and all of them receive
        // finish.delivered from the machine rather than the submission argument.
        completion(finish.delivered)
        finish.waiters.forEach { it.invoke(finish.delivered) }
    }

    // MARK: - JournalLifecycleObserver

    override fun journalWriterAcquired(leaseToken: String, sourceToken: String) {
        // The machine handles the new writer lease under the lock; a retired executor is published
        // as null to terminal executor observers.
        val (acquisition, lines) = synchronized(lock) {
            machine.writerAcquired(leaseToken, sourceToken) to machine.drainLog()
        }
        emit(lines)
        if (acquisition.executorRetired) publishExecutor(null)
        if (acquisition.guidancePhaseChanged) publishGuidancePhase()
        // Orphaned waiters are failed synchronously with a stale-epoch rejection.
        acquisition.orphanedWaiters.forEach { waiter ->
            waiter(
                NavigationTripTerminalSubmission.Rejected(
                    NavigationTripTerminalRejection.STALE_EPOCH,
                ),
            )
        }
    }

    override fun journalTripCommitted(tripSessionId: String, leaseToken: String) {
        val (commit, lines) = synchronized(lock) {
            machine.tripCommitted(tripSessionId, leaseToken) to machine.drainLog()
        }
        // When the machine returns null, the method ends without logging, writing or publishing
        // anything.
        val result = commit ?: return
        emit(lines)
        // Persist any pending durable hold write from the commit.
        flushDurableHoldWrite()
        if (result.readopted) logGuidance("durableReadopted", "tripCommitted")
        if (result.latchChanged) publishLatch(null)
        if (result.executorRetired) publishExecutor(null)
        // Guidance observers are notified on every commit the machine accepts, whether or not the
        // latch or executor changed.
        publishGuidancePhase()
    }

    override fun journalWriterEnded(leaseToken: String) {
        // Same order as finishRecording without a caller completion: log lines, hold write, latch,
        // executor, guidance phase, and then the orphaned waiters are rejected.
        val (completion, lines) = synchronized(lock) {
            machine.writerEnded(leaseToken) to machine.drainLog()
        }
        val result = completion ?: return
        emit(lines)
        flushDurableHoldWrite()
        if (result.latchChanged) publishLatch(result.latchToPublish)
        if (result.executorRetired) publishExecutor(null)
        if (result.latchChanged || result.guidancePhaseChanged) publishGuidancePhase()
        // Waiters joined to the ended writer's command are failed like orphans of a new writer.
        result.orphanedWaiters.forEach {
            it(NavigationTripTerminalSubmission.Rejected(NavigationTripTerminalRejection.STALE_EPOCH))
        }
    }
}
