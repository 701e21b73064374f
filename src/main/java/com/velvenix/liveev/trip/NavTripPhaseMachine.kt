/*
 * Tracks one navigation trip in a single mutable object. It holds who owns the service (identity,
 * with or without a committed trip id), a terminal command that is recording or accepted, the
 * phase latch that can outlive the writer, the registered terminal and guidance executors, and the
 * guidance hold with its durable mirror. Callers drive it in order: writer events (writerAcquired,
 * tripCommitted, writerEnded), terminal submissions (submit, then finish with the same command),
 * guidance requests (hold, resume) and executor registration. Each call returns a small result
 * telling the caller what to publish, log, run or complete. Targets are never stored:
 * terminalTarget and guidanceTarget recompute them from identity, pending, latch and
 * guidanceHoldState, and most checks read through them. Service epochs come from epochCounter, so
 * any command or registration stamped with an older epoch stops matching once a new writer or
 * pre-trip identity is minted.
 */
package com.velvenix.liveev.trip

/**
 * All trip-identity/phase state. [epochCounter] is a forward-only counter bumped on each writer
 * acquisition and on each pre-trip identity mint.
 *
 * @param newUuid UUID source for guidance command ids and pre-trip lease tokens; lowercased on use.
 */
class NavTripPhaseMachine(private val newUuid: () -> String) {

    companion object {
        /**
         * mintPreTripIdentity builds lease tokens as this prefix plus "-" plus a lowercased UUID.
         * clearPreTripIdentity recognizes them with startsWith on this prefix alone.
         */
        const val PRE_TRIP_LEASE_TOKEN_PREFIX = "pre-trip"
    }

    /** Current monotonic writer-registration epoch. */
    var epochCounter = 0L
        private set

    /**
     * Incremented for each accepted terminal command in finish and for each tombstone in
     * writerEnded. Each new latch therefore gets a larger terminalSequence than the one before. No
     * method in this class resets it.
     */
    private var terminalSequenceCounter = 0L
    /**
     * Incremented once per new hold in hold(). adoptLoadedGuidanceHoldRecord can raise it to a
     * loaded record's sequence. Example: counter 3 and loaded record 7 give counter 7, so the next
     * hold gets 8.
     */
    private var guidanceHoldSequenceCounter = 0L

    /** Generation carried by the published guidance envelope. */
    var guidancePhaseGeneration = 1L
        private set

    /** Current writer registration + committed trip id, or null when no writer is held. */
    var identity: NavigationTripServiceIdentity? = null
        /**
         * Identity has three shapes. Null means no writer. A null tripId means a writer was
         * acquired or a pre-trip identity was minted but nothing is committed. A non-null tripId
         * means committed. serviceEpoch is the epochCounter value at acquisition or mint, and
         * tripCommitted keeps it.
         */
        private set

    /** Lease token and source token of the writer that acquired the current [identity]. */
    private var writerSource: Pair<String, String>? = null

    /** Current terminal phase latch (null before any terminal). */
    var latch: NavigationTripTerminalLatch? = null
        private set

    /** Current admitted transient command, or null. */
    var pending: Pending? = null
        private set

    /** Same-trip submissions coalesced onto [pending]; all complete with the one accepted outcome. */
    private val coalescedWaiters = mutableListOf<(NavigationTripTerminalSubmission) -> Unit>()

    /** Current control-channel executor registration, or null. */
    var executor: RegisteredExecutor? = null
        private set
    /**
     * Set by beginTerminalThroughExecutor to the registration that was asked to end the trip.
     * registerTerminalExecutor replays an accepted pending command to a new executor only if that
     * executor matches this witness in trip, epoch, runtimeGeneration and ownerKind. It is cleared
     * whenever a writer change or executor removal finds no pending command.
     */
    var terminalExecutorRecoveryWitness: NavigationTripTerminalExecutorRegistration? = null
        private set

    /**
     * Source of executorGeneration for new terminal registrations. See registerTerminalExecutor
     * for how the value 0 is skipped.
     */
    private var executorGenerationCounter = 0L
    /**
     * Holds the command id last handed out by invokeExecutorOnce. It survives executor retirement
     * or unregistration while pending is set, so the same id still reads as already invoked.
     */
    var invokedExecutorCommandId: String? = null
        private set

    /** Current exact-once guidance executor and host-owned hold truth. */
    var guidanceExecutor: RegisteredGuidanceExecutor? = null
        private set
    /**
     * The in-memory hold. It only takes effect when its trip and epoch match the Active terminal
     * target, which guidanceTarget then reports as RouteKept. It is set by hold and
     * reconcileDurableHold, and cleared by resume and releaseGuidanceHold.
     */
    var guidanceHoldState: NavigationTripGuidanceHold? = null
        private set
    /**
     * Source of executorGeneration for guidance registrations. It follows the same skip-zero rule
     * as the terminal counter.
     */
    private var guidanceExecutorGenerationCounter = 0L

    /** Last guidance-hold record handed out for durable storage, or null once cleared. */
    var durableHoldRecord: NavigationTripDurableGuidanceHold? = null
        private set
    /**
     * Holds at most one encoded record. Each assignment from setDurableHold replaces whatever was
     * there, and takeDurableHoldWrite hands the value out once.
     */
    private var pendingDurableHoldWrite: ByteArray? = null

    /** Diagnostic log lines, returned and cleared by [drainLog]. */
    private val log = mutableListOf<String>()

    /**
     * Copies the list before clearing it, so the returned list is not affected by later log lines.
     */
    fun drainLog(): List<String> = log.toList().also { log.clear() }

    /** Returns and clears the encoded guidance-hold record that still has to be written. */
    fun takeDurableHoldWrite(): ByteArray? = pendingDurableHoldWrite.also { pendingDurableHoldWrite = null }

    // --- Derived getters (pure views over the owned fields) ---

    /** Pure target derivation. A tombstoned latch wins, then an accepted pending command. */
    fun terminalTarget(): NavigationTripTerminalTarget {
        val currentLatch = latch
        // A TOMBSTONED latch wins even over a live identity for another trip. Example: writerEnded
        // tombstones trip A, then a new writer acquires. The target stays Tombstoned(A) until
        // tripCommitted with a different trip id drops that latch.
        if (currentLatch?.phase == NavigationTripTerminalPhase.TOMBSTONED) {
            return NavigationTripTerminalTarget.Tombstoned(currentLatch.tripId, currentLatch.serviceEpoch)
        }
        val currentIdentity = identity
        // With no identity, any remaining latch reads as Tombstoned, including one whose phase is
        // ENDING.
        if (currentIdentity == null) {
            return if (currentLatch != null) {
                // A latch may outlive the writer registration.
                NavigationTripTerminalTarget.Tombstoned(currentLatch.tripId, currentLatch.serviceEpoch)
            } else {
                NavigationTripTerminalTarget.NoTrip
            }
        }
        // An identity without a committed trip id, from a fresh writer or a pre-trip mint, gives
        // Indeterminate.
        val tripId = currentIdentity.tripId
            ?: return NavigationTripTerminalTarget.Indeterminate
        val currentPending = pending
        // Only an ACCEPTED pending command for this trip counts. While the command is still
        // RECORDING, the target stays Active.
        if (currentPending?.phase == PendingPhase.ACCEPTED &&
            currentPending.command.tripId == tripId
        ) {
            return NavigationTripTerminalTarget.Ending(
                tripId = tripId,
                serviceEpoch = currentIdentity.serviceEpoch,
                commandId = currentPending.command.commandId,
            )
        }
        // A latch for this trip without an accepted pending command yields Ending with an empty
        // commandId. beginTerminalThroughExecutor reads the empty id as "nothing to coalesce
        // onto". This case arises, for example, when writerAcquired drops pending and
        // tripCommitted then recommits the same trip.
        if (currentLatch != null && currentLatch.tripId == tripId) {
            return NavigationTripTerminalTarget.Ending(
                tripId = tripId,
                serviceEpoch = currentIdentity.serviceEpoch,
                commandId = "",
            )
        }
        return NavigationTripTerminalTarget.Active(tripId, currentIdentity.serviceEpoch)
    }

    fun guidanceTarget(): NavigationTripGuidanceTarget {
        // Derived entirely from terminalTarget. Tombstoned and Ending both become Terminal, and
        // only an Active target can become RouteKept or Guidance.
        val terminal = terminalTarget()
        if (terminal == NavigationTripTerminalTarget.NoTrip) {
            return NavigationTripGuidanceTarget.NoTrip
        }
        if (terminal == NavigationTripTerminalTarget.Indeterminate) {
            return NavigationTripGuidanceTarget.Indeterminate
        }
        if (terminal is NavigationTripTerminalTarget.Tombstoned) {
            return NavigationTripGuidanceTarget.Terminal(terminal.tripId, terminal.serviceEpoch)
        }
        if (terminal is NavigationTripTerminalTarget.Ending) {
            return NavigationTripGuidanceTarget.Terminal(terminal.tripId, terminal.serviceEpoch)
        }

        // Only Active remains after the four checks above. These are the same five cases that
        // beginTerminalThroughExecutor's when handles.
        val active = terminal as NavigationTripTerminalTarget.Active
        val hold = guidanceHoldState
        // The hold must match both trip id and epoch. A hold left over from another epoch of the
        // same trip leaves the target as plain Guidance.
        return if (hold != null && hold.tripId == active.tripId && hold.serviceEpoch == active.serviceEpoch) {
            NavigationTripGuidanceTarget.RouteKept(active.tripId, active.serviceEpoch)
        } else {
            NavigationTripGuidanceTarget.Guidance(active.tripId, active.serviceEpoch)
        }
    }

    /**
     * The generation is read as-is. It does not move when the target changes unless
     * bumpGuidancePhaseGeneration is called.
     */
    fun guidanceEnvelope(): NavigationTripGuidanceEnvelope =
        NavigationTripGuidanceEnvelope(target = guidanceTarget(), generation = guidancePhaseGeneration)

    /**
     * Nothing in this class calls this, even when a result reports guidancePhaseChanged. The
     * caller decides when the envelope generation advances.
     */
    fun bumpGuidancePhaseGeneration() {
        guidancePhaseGeneration += 1
    }

    /** Current host-owned hold, only while its target is still RouteKept (stale holds are invisible). */
    fun guidanceHold(): NavigationTripGuidanceHold? =
        (guidanceTarget() as? NavigationTripGuidanceTarget.RouteKept)?.let { guidanceHoldState }

    /** The current terminal command, if one has been accepted. */
    fun pendingTerminal(): NavigationTripTerminalCommand? =
        pending?.takeIf { it.phase == PendingPhase.ACCEPTED }?.command

    /** True while the phase latch belongs to [tripId]. */
    fun isTerminated(tripId: String): Boolean = latch?.tripId == tripId

    /** Rejects an event older (unsigned) than the latch epoch, one without a trip id, or one for the
     * latched trip. Nothing is rejected while no latch exists. */
    fun rejectsTripEvent(tripId: String?, serviceEpoch: Long?): Boolean {
        val currentLatch = latch ?: return false
        // Example: latch epoch 5 and event epoch 4 is rejected. Event epoch -1 reads as 2^64-1
        // unsigned, so it is not less and passes this check. A null epoch skips this check
        // entirely.
        if (serviceEpoch != null && unsignedLess(serviceEpoch, currentLatch.serviceEpoch)) {
            return true
        }
        // While any latch exists, an event with a null or empty trip id is rejected.
        if (tripId.isNullOrEmpty()) {
            return true
        }
        // An event for the latched trip is rejected at any epoch. An event for another trip at or
        // above the latch epoch passes.
        return tripId == currentLatch.tripId
    }

    /** True only when [tripId]/[serviceEpoch] is the current identity and the guidance target is plain
     * Guidance for it. */
    fun isCurrentGuidanceIdentity(tripId: String, serviceEpoch: Long): Boolean =
        identity?.let {
            // Requires plain Guidance, so a held (RouteKept), ending or tombstoned trip returns
            // false even when trip id and epoch match.
            it.tripId == tripId &&
                it.serviceEpoch == serviceEpoch &&
                guidanceTarget() == NavigationTripGuidanceTarget.Guidance(tripId, serviceEpoch)
        } == true

    /** True when a terminal executor is registered for the current [tripId] and epoch and that trip is not
     * latched. */
    fun hasTerminalExecutor(tripId: String): Boolean {
        // The registration must be for the committed trip and the current epoch. An executor from
        // an earlier epoch does not count, and any latch for the trip, ENDING or TOMBSTONED, makes
        // this false.
        val candidate = executor ?: return false
        val exposedTripId = identity?.tripId ?: return false
        return candidate.registration.tripId == tripId &&
            exposedTripId == tripId &&
            candidate.registration.serviceEpoch == identity?.serviceEpoch &&
            latch?.tripId != tripId
    }

    /**
     * Each field is read independently. The registration can be null while a command is still
     * pending, for example after retireExecutor.
     */
    fun terminalExecutorLifecycleSnapshot(): NavigationTripTerminalExecutorLifecycleSnapshot =
        NavigationTripTerminalExecutorLifecycleSnapshot(
            registration = executor?.registration,
            commandId = pending?.command?.commandId,
            commandPhase = pending?.phase?.let {
                when (it) {
                    PendingPhase.RECORDING -> NavigationTripTerminalExecutorCommandPhase.RECORDING
                    PendingPhase.ACCEPTED -> NavigationTripTerminalExecutorCommandPhase.ACCEPTED
                }
            },
            invokedCommandId = invokedExecutorCommandId,
        )

    /** Returns committed identity only for the exact writer+source transfer witness that assigned the id. */
    fun liveTripIdentityWrittenBy(sourceToken: String): NavigationTripServiceIdentity? {
        // Requires a committed trip and a stored writer+source pair whose lease token matches the
        // identity. A pre-trip identity has no writerSource, so it always gives null here.
        val stable = identity ?: return null
        stable.tripId ?: return null
        val source = writerSource ?: return null
        return stable.takeIf {
            source.first == it.writerLeaseToken && source.second == sourceToken
        }
    }

    /**
     * Unlike liveTripIdentityWrittenBy, this also answers before a trip id is committed. It is
     * null for pre-trip identities.
     */
    fun liveWriterSourceToken(): String? {
        val stable = identity ?: return null
        val source = writerSource ?: return null
        return source.second.takeIf { source.first == stable.writerLeaseToken }
    }

    /** Clears an identity without a trip id only when its writer+source witness still owns it. A committed
     * trip is never erased here. */
    fun retireUncommittedWriter(sourceToken: String): Boolean {
        // The epoch counter is not rolled back. Pre-trip identities never match here because their
        // writerSource is null; clearPreTripIdentity handles those.
        val stable = identity ?: return false
        if (stable.tripId != null) {
            return false
        }
        val source = writerSource ?: return false
        if (source.first != stable.writerLeaseToken || source.second != sourceToken) {
            return false
        }
        identity = null
        writerSource = null
        return true
    }

    /** Drops the terminal executor; the invocation record and recovery witness survive while a command is
     * pending. */
    fun retireExecutor(reason: String): Boolean {
        // With no executor, this returns false and leaves the invocation record and witness alone,
        // even when nothing is pending.
        if (executor == null) {
            return false
        }
        executor = null
        if (pending == null) {
            invokedExecutorCommandId = null
            terminalExecutorRecoveryWitness = null
        }
        log.add("[trip-executor] decision=retired reason=$reason")
        return true
    }

    /**
     * Only the in-memory hold is cleared; durableHoldRecord stays. After writerAcquired followed
     * by tripCommitted for the same trip, reconcileDurableHold re-adopts it. writerEnded, finish
     * on acceptance, and resume clear the durable record themselves.
     */
    fun releaseGuidanceHold(reason: String): Boolean {
        if (guidanceHoldState == null) {
            return false
        }
        guidanceHoldState = null
        log.add("[trip-guidance] decision=holdReleased reason=$reason")
        return true
    }

    /**
     * Unlike the other retire methods, this reports nothing back. Callers cannot tell whether an
     * executor was present.
     */
    fun retireGuidanceExecutor(reason: String) {
        if (guidanceExecutor == null) {
            return
        }
        guidanceExecutor = null
        log.add("[trip-guidance] decision=executorRetired reason=$reason")
    }

    /**
     * Compares with ==. It returns null when the record is unchanged, the record's own encoding
     * when set, and the shared encodedCleared bytes when cleared to null.
     */
    fun setDurableHold(record: NavigationTripDurableGuidanceHold?): ByteArray? {
        if (durableHoldRecord == record) {
            return null
        }
        durableHoldRecord = record
        return record?.encoded ?: NavigationTripDurableGuidanceHold.encodedCleared
    }

    /** Re-adopts the durable hold record as the in-memory hold when it belongs to the trip now under plain
     * guidance; a record for another trip is cleared. */
    fun reconcileDurableHold(): Boolean {
        // Acts only under plain Guidance. If the target is already RouteKept, Terminal, NoTrip or
        // Indeterminate, it returns false and changes nothing.
        val record = durableHoldRecord ?: return false
        val guidance = guidanceTarget() as? NavigationTripGuidanceTarget.Guidance ?: return false
        if (record.tripId != guidance.tripId) {
            // Example: record for trip A while guidance runs for trip B. The record is cleared and
            // the cleared encoding is queued for writing.
            pendingDurableHoldWrite = setDurableHold(null)
            return false
        }
        // The durable record carries no epoch, so the rebuilt hold takes the current target's
        // epoch. guidanceTarget then reports RouteKept right away.
        guidanceHoldState = NavigationTripGuidanceHold(
            tripId = guidance.tripId,
            serviceEpoch = guidance.serviceEpoch,
            reason = record.reason,
            holdSequence = record.holdSequence,
        )
        return true
    }

    /**
     * Returns the run only for an executor registered to the command's trip and expected epoch.
     * Null leaves the caller holding a command with nothing bound to execute it.
     */
    fun boundGuidanceExecutorRun(command: NavigationTripGuidanceCommand): ((NavigationTripGuidanceCommand, (Boolean) -> Unit) -> Unit)? {
        val registered = guidanceExecutor ?: return null
        if (registered.registration.tripId != command.tripId ||
            registered.registration.serviceEpoch != command.expectedServiceEpoch
        ) {
            return null
        }
        return registered.run
    }

    fun writerAcquired(leaseToken: String, sourceToken: String): WriterAcquisition {
        // Bumping the epoch makes every command, registration and hold stamped with the previous
        // epoch stop matching.
        epochCounter++
        identity = NavigationTripServiceIdentity(null, epochCounter, leaseToken)
        writerSource = leaseToken to sourceToken
        // The pending command is dropped without completing it. Its coalesced waiters are returned
        // as orphaned so the caller can fail them. The latch is not touched.
        pending = null
        invokedExecutorCommandId = null
        terminalExecutorRecoveryWitness = null
        // Runs after pending is cleared, so a retirement also leaves no invocation record or
        // witness behind.
        val retired = retireExecutor("writerAcquired")
        // The durable hold is deliberately left in place. It can be re-adopted by tripCommitted if
        // the same trip is committed again.
        val releasedHold = releaseGuidanceHold("writerAcquired")
        retireGuidanceExecutor("writerAcquired")

        val orphaned = coalescedWaiters.toList()
        coalescedWaiters.clear()

        // The result's guidancePhaseChanged field carries whether an in-memory hold was released.
        return WriterAcquisition(retired, releasedHold, orphaned)
    }

    fun tripCommitted(tripSessionId: String, leaseToken: String): TripCommit? {
        val stable = identity ?: return null
        // Only the writer that holds the identity can commit, and the epoch is kept from
        // acquisition.
        if (stable.writerLeaseToken != leaseToken) {
            return null
        }
        identity = NavigationTripServiceIdentity(tripSessionId, stable.serviceEpoch, leaseToken)

        // A latch for the same trip id is kept. Recommitting a tombstoned trip therefore still
        // reads as Tombstoned.
        val latchReplaced = if (latch != null && latch?.tripId != tripSessionId) {
            // A latch for a different trip no longer applies to the committed one.
            latch = null
            true
        } else false
        // Short-circuit: retireExecutor runs only when an executor exists for a different trip.
        // The flag is true only if it actually retired one.
        val executorRetired = executor != null && executor?.registration?.tripId != tripSessionId &&
            retireExecutor("tripReplaced")
        if (guidanceHoldState != null && guidanceHoldState?.tripId != tripSessionId) {
            releaseGuidanceHold("tripReplaced")
        }
        if (guidanceExecutor != null && guidanceExecutor?.registration?.tripId != tripSessionId) {
            retireGuidanceExecutor("tripReplaced")
        }
        // Runs after the trip id is set, so a durable hold for this trip becomes the live hold. A
        // hold for another trip is cleared and queued for writing.
        val readopted = reconcileDurableHold()
        return TripCommit(latchReplaced, executorRetired, readopted)
    }

    fun writerEnded(leaseToken: String): WriterEnd? {
        val stale = identity ?: return null
        // Ending is accepted only from the writer that holds the identity; any other lease token
        // changes nothing.
        if (stale.writerLeaseToken != leaseToken) {
            return null
        }

        val endedTripId = stale.tripId
        // Capture the terminal reason before the pending command is discarded; it becomes the tombstone's reason.
        val endedCommandReason = pending?.command?.reason ?: latch?.reason
        // Waiters parked on the discarded pending command are handed back for the caller to fail.
        val orphaned = coalescedWaiters.toList()
        coalescedWaiters.clear()
        identity = null
        writerSource = null
        pending = null
        invokedExecutorCommandId = null
        terminalExecutorRecoveryWitness = null
        val executorRetired = retireExecutor("writerEnded")
        val guidanceHoldReleased = releaseGuidanceHold("writerEnded")
        retireGuidanceExecutor("writerEnded")
        // The durable hold is cleared so a later writer does not inherit it.
        pendingDurableHoldWrite = setDurableHold(null)

        // Only a committed trip is tombstoned. An uncommitted writer ending leaves any existing
        // latch as it was.
        var tombstoned = false
        var publishedLatch: NavigationTripTerminalLatch? = null
        if (endedTripId != null) {
            terminalSequenceCounter++
            val sequence = terminalSequenceCounter
            val tombstone = NavigationTripTerminalLatch(
                tripId = endedTripId,
                serviceEpoch = stale.serviceEpoch,
                phase = NavigationTripTerminalPhase.TOMBSTONED,
                reason = endedCommandReason ?: NavigationTripTerminalReason.SYSTEM_CANCEL,
                terminalSequence = sequence,
            )
            if (this.latch != tombstone) {
                this.latch = tombstone
                tombstoned = true
                publishedLatch = tombstone
            }
        }
        return WriterEnd(tombstoned, publishedLatch, executorRetired, guidanceHoldReleased, orphaned)
    }

    fun submit(
        command: NavigationTripTerminalCommand,
        completion: (NavigationTripTerminalSubmission) -> Unit,
    ): SubmitDecision {
        // Checks run in a fixed order: no identity gives NO_ACTIVE_TRIP, then an epoch mismatch
        // gives STALE_EPOCH, then a trip mismatch gives UNKNOWN_TRIP. The latch is not consulted.
        val stable = identity ?: return SubmitDecision.Complete(
            NavigationTripTerminalSubmission.Rejected(NavigationTripTerminalRejection.NO_ACTIVE_TRIP),
        )
        if (command.expectedServiceEpoch != stable.serviceEpoch) {
            return SubmitDecision.Complete(
                NavigationTripTerminalSubmission.Rejected(NavigationTripTerminalRejection.STALE_EPOCH),
            )
        }
        if (stable.tripId != command.tripId) {
            return SubmitDecision.Complete(
                NavigationTripTerminalSubmission.Rejected(NavigationTripTerminalRejection.UNKNOWN_TRIP),
            )
        }
        // Any same-trip submission joins the existing command, whatever its own command id or
        // reason.
        pending?.let { active ->
            val accepted = NavigationTripTerminalSubmission.Coalesced(active.command.commandId)
            return when (active.phase) {
                PendingPhase.RECORDING -> {
                    // The waiter translates the final outcome. Accepted or Coalesced becomes
                    // Coalesced carrying the original command id, and Rejected is passed through
                    // unchanged.
                    coalescedWaiters += { finalOutcome ->
                        when (finalOutcome) {
                            is NavigationTripTerminalSubmission.Accepted,
                            is NavigationTripTerminalSubmission.Coalesced,
                            -> completion(accepted)
                            is NavigationTripTerminalSubmission.Rejected -> completion(finalOutcome)
                        }
                    }
                    SubmitDecision.Joined
                }

                // The command is already accepted, so the submitter is answered immediately with
                // the existing command id.
                PendingPhase.ACCEPTED -> SubmitDecision.Complete(accepted)
            }
        }
        // Record tells the caller to carry out the command and then call finish with the same
        // command.
        pending = Pending(command, PendingPhase.RECORDING)
        return SubmitDecision.Record
    }

    fun finish(
        command: NavigationTripTerminalCommand,
        submission: NavigationTripTerminalSubmission,
    ): Finish {
        val active = pending
        // The command must still be the RECORDING pending one. If a writer change cleared or
        // replaced it, the result is Rejected(STALE_EPOCH) with no waiters, and the caller's
        // submission is discarded.
        if (active == null || active.command != command || active.phase != PendingPhase.RECORDING) {
            return Finish(
                delivered = NavigationTripTerminalSubmission.Rejected(NavigationTripTerminalRejection.STALE_EPOCH),
                waiters = emptyList(),
                latchChanged = false,
                latchToPublish = null,
                guidancePhaseChanged = false,
            )
        }

        var changed = false
        var latchToPublish: NavigationTripTerminalLatch? = null
        var guidancePhaseChanged = false
        when (submission) {
            is NavigationTripTerminalSubmission.Accepted -> {
                // Pending stays ACCEPTED until a writer change clears it. Later submits coalesce
                // onto it and terminalTarget reports Ending.
                pending = Pending(command, PendingPhase.ACCEPTED)
                terminalSequenceCounter++
                val next = NavigationTripTerminalLatch(
                    tripId = command.tripId,
                    serviceEpoch = command.expectedServiceEpoch,
                    phase = NavigationTripTerminalPhase.ENDING,
                    reason = command.reason,
                    terminalSequence = terminalSequenceCounter,
                )
                if (latch != next) {
                    latch = next
                    changed = true
                    latchToPublish = next
                }
                // Guidance for the trip ends here: the hold is released, the guidance executor
                // retired, and the durable record cleared below.
                guidancePhaseChanged = releaseGuidanceHold("terminalAccepted")
                retireGuidanceExecutor("terminalAccepted")
                // An accepted terminal command also clears the durable guidance hold.
                pendingDurableHoldWrite = setDurableHold(null)
            }

            is NavigationTripTerminalSubmission.Coalesced,
            is NavigationTripTerminalSubmission.Rejected,
            -> {
                // Coalesced and Rejected both drop the command, so the next submit records afresh.
                pending = null
                invokedExecutorCommandId = null
                terminalExecutorRecoveryWitness = null
            }
        }
        // Waiters are handed back rather than called. The caller invokes each one with the
        // delivered submission.
        val waiters = coalescedWaiters.toList()
        coalescedWaiters.clear()
        return Finish(submission, waiters, changed, latchToPublish, guidancePhaseChanged)
    }

    fun hold(requestedTripId: String, reason: NavigationTripGuidanceHoldReason): GuidanceDecision =
        when (val target = guidanceTarget()) {
            // Every decision comes from guidanceTarget, so a hold for an ending or tombstoned trip
            // is refused as TRIP_TERMINATED.
            NavigationTripGuidanceTarget.NoTrip -> GuidanceDecision.Refused(NavigationTripGuidanceRefusal.HOST_NO_TRIP)
            NavigationTripGuidanceTarget.Indeterminate -> GuidanceDecision.Refused(
                NavigationTripGuidanceRefusal.HOST_INDETERMINATE,
            )
            is NavigationTripGuidanceTarget.Terminal -> GuidanceDecision.Refused(
                NavigationTripGuidanceRefusal.TRIP_TERMINATED,
            )
            is NavigationTripGuidanceTarget.RouteKept ->
                if (target.tripId == requestedTripId) {
                    // An existing hold for the same trip is reported again without a new command,
                    // sequence number or durable write.
                    GuidanceDecision.AlreadyHeld(target.tripId)
                } else {
                    GuidanceDecision.Refused(NavigationTripGuidanceRefusal.TRIP_MISMATCH)
                }
            is NavigationTripGuidanceTarget.Guidance -> {
                if (target.tripId != requestedTripId) {
                    GuidanceDecision.Refused(NavigationTripGuidanceRefusal.TRIP_MISMATCH)
                } else {
                    // The same incremented sequence goes into both the in-memory hold and the
                    // durable record, so they stay paired.
                    guidanceHoldSequenceCounter++
                    guidanceHoldState = NavigationTripGuidanceHold(
                        tripId = target.tripId,
                        serviceEpoch = target.serviceEpoch,
                        reason = reason,
                        holdSequence = guidanceHoldSequenceCounter,
                    )
                    // Mirror the hold into the durable record the controller writes out.
                    pendingDurableHoldWrite = setDurableHold(
                        NavigationTripDurableGuidanceHold(
                            tripId = target.tripId,
                            reason = reason,
                            holdSequence = guidanceHoldSequenceCounter,
                        ),
                    )
                    // Each hold gets a fresh lowercased UUID as its command id.
                    val command = NavigationTripGuidanceCommand(
                        commandId = newUuid().lowercase(),
                        tripId = target.tripId,
                        expectedServiceEpoch = target.serviceEpoch,
                        intent = NavigationTripGuidanceIntent.HOLD_KEEPING_ROUTE,
                        reason = reason,
                    )
                    GuidanceDecision.Moved(command, boundGuidanceExecutorRun(command))
                }
            }
        }

    fun resume(requestedTripId: String): GuidanceDecision =
        when (val target = guidanceTarget()) {
            // Mirrors hold. A trip under plain Guidance has nothing to resume, so the request is
            // refused as NOT_HELD.
            NavigationTripGuidanceTarget.NoTrip -> GuidanceDecision.Refused(NavigationTripGuidanceRefusal.HOST_NO_TRIP)
            NavigationTripGuidanceTarget.Indeterminate -> GuidanceDecision.Refused(
                NavigationTripGuidanceRefusal.HOST_INDETERMINATE,
            )
            is NavigationTripGuidanceTarget.Terminal -> GuidanceDecision.Refused(
                NavigationTripGuidanceRefusal.TRIP_TERMINATED,
            )
            is NavigationTripGuidanceTarget.Guidance -> GuidanceDecision.Refused(
                NavigationTripGuidanceRefusal.NOT_HELD,
            )
            is NavigationTripGuidanceTarget.RouteKept -> {
                if (target.tripId != requestedTripId) {
                    GuidanceDecision.Refused(NavigationTripGuidanceRefusal.TRIP_MISMATCH)
                } else {
                    val hold = guidanceHoldState
                    val command = NavigationTripGuidanceCommand(
                        commandId = newUuid().lowercase(),
                        tripId = target.tripId,
                        expectedServiceEpoch = target.serviceEpoch,
                        intent = NavigationTripGuidanceIntent.RESUME,
                        reason = hold?.reason ?: NavigationTripGuidanceHoldReason.PHONE_HOLD,
                    )
                    // Clears the in-memory hold and queues the cleared durable encoding. The
                    // target returns to plain Guidance before the command runs.
                    guidanceHoldState = null
                    pendingDurableHoldWrite = setDurableHold(null)
                    GuidanceDecision.Moved(command, boundGuidanceExecutorRun(command))
                }
            }
        }

    fun registerTerminalExecutor(
        tripId: String,
        runtimeGeneration: Long,
        ownerKind: NavigationTripTerminalExecutorOwner,
        run: (NavigationTripTerminalCommand, (Boolean) -> Unit) -> Unit,
    ): TerminalRegistration {
        val stable = identity
        // Only a committed trip can take an executor; both an absent identity and an uncommitted
        // one refuse.
        val exposedTripId = stable?.tripId ?: return TerminalRegistration.Refused(
            NavigationTripTerminalExecutorRefusal.NO_HOST_IDENTITY,
        )
        if (stable == null) {
            return TerminalRegistration.Refused(NavigationTripTerminalExecutorRefusal.NO_HOST_IDENTITY)
        }
        if (exposedTripId != tripId) {
            return TerminalRegistration.Refused(NavigationTripTerminalExecutorRefusal.IDENTITY_MISMATCH)
        }
        val currentLatch = latch
        // For a latched trip, registration is allowed only as recovery. The latch must be ENDING,
        // no executor may be present, and the ACCEPTED pending command and the witness must both
        // match this trip, epoch, runtimeGeneration and ownerKind. A TOMBSTONED latch is always
        // refused.
        val recoveredPending = if (currentLatch?.tripId == tripId) {
            val candidate = pending
            val witness = terminalExecutorRecoveryWitness
            val restorable = currentLatch.phase == NavigationTripTerminalPhase.ENDING &&
                executor == null &&
                candidate?.phase == PendingPhase.ACCEPTED &&
                witness != null &&
                witness.tripId == tripId &&
                witness.serviceEpoch == stable.serviceEpoch &&
                witness.runtimeGeneration == runtimeGeneration &&
                witness.ownerKind == ownerKind &&
                candidate.command.tripId == tripId &&
                candidate.command.expectedServiceEpoch == stable.serviceEpoch
            if (!restorable) {
                return TerminalRegistration.Refused(NavigationTripTerminalExecutorRefusal.TRIP_TERMINATED)
            }
            // The accepted command is returned as replay in Registered, and the witness is kept.
            candidate!!.command
        } else null

        val current = executor
        // An executor already present for this trip and epoch blocks a new one. With the same
        // runtimeGeneration and ownerKind the answer is Idempotent and the stored run is not
        // replaced; otherwise the answer is Duplicate.
        if (current?.registration?.tripId == tripId &&
            current.registration.serviceEpoch == stable.serviceEpoch
        ) {
            return if (
                current.registration.runtimeGeneration == runtimeGeneration &&
                current.registration.ownerKind == ownerKind
            ) {
                TerminalRegistration.Idempotent(current.registration)
            } else {
                TerminalRegistration.Duplicate
            }
        }

        // If the increment lands on 0, 1 is used instead. That only happens after wrapping through
        // negative values up to -1, so executorGeneration is never 0.
        executorGenerationCounter = (executorGenerationCounter + 1).takeIf { it != 0L } ?: 1
        val registration = NavigationTripTerminalExecutorRegistration(
            tripId = tripId,
            serviceEpoch = stable.serviceEpoch,
            runtimeGeneration = runtimeGeneration,
            executorGeneration = executorGenerationCounter,
            ownerKind = ownerKind,
        )
        executor = RegisteredExecutor(registration, run)
        // Without an in-flight command, no invocation record or recovery witness carries over.
        if (pending == null) {
            invokedExecutorCommandId = null
            terminalExecutorRecoveryWitness = null
        }
        return TerminalRegistration.Registered(registration, recoveredPending)
    }

    fun unregisterTerminalExecutor(tripId: String, runtimeGeneration: Long): Boolean {
        // Matches on trip id and runtimeGeneration only. Epoch and ownerKind are not compared.
        val current = executor ?: return false
        if (current.registration.tripId != tripId ||
            current.registration.runtimeGeneration != runtimeGeneration
        ) {
            return false
        }
        executor = null
        // Keep the invocation record and recovery witness while a command is still pending.
        if (pending == null) {
            invokedExecutorCommandId = null
            terminalExecutorRecoveryWitness = null
        }
        return true
    }

    // A typed outcome keeps refusal/coalesced/submit states distinguishable; the caller does the logging.
    // On Submit the current executor registration is recorded as the recovery witness.
    fun beginTerminalThroughExecutor(
        requestedTripId: String,
        reason: NavigationTripTerminalReason,
    ): ExecutorTerminalDecision {
        var expectedTripId: String
        var expectedServiceEpoch: Long
        // Tombstoned, NoTrip and Indeterminate complete at once. Active and Ending both go on to
        // the trip and executor checks below.
        when (val target = terminalTarget()) {
            is NavigationTripTerminalTarget.Tombstoned -> return ExecutorTerminalDecision.Complete(
                NavigationTripExecutorTerminalOutcome.AlreadyTerminal(target.tripId),
                "terminalNoop", "tombstoned",
            )

            NavigationTripTerminalTarget.NoTrip -> return ExecutorTerminalDecision.Complete(
                NavigationTripExecutorTerminalOutcome.Refused(NavigationTripExecutorTerminalRefusal.HOST_NO_TRIP),
                "terminalRefused", "hostNoTrip",
            )

            NavigationTripTerminalTarget.Indeterminate -> return ExecutorTerminalDecision.Complete(
                NavigationTripExecutorTerminalOutcome.Refused(NavigationTripExecutorTerminalRefusal.HOST_INDETERMINATE),
                "terminalRefused", "hostIndeterminate",
            )

            is NavigationTripTerminalTarget.Active -> {
                expectedTripId = target.tripId
                expectedServiceEpoch = target.serviceEpoch
            }

            is NavigationTripTerminalTarget.Ending -> {
                expectedTripId = target.tripId
                expectedServiceEpoch = target.serviceEpoch
                // Coalesces only onto an accepted command id. Ending with an empty id, meaning a
                // latch without an accepted pending command, falls through and can Submit again.
                if (expectedTripId == requestedTripId && target.commandId.isNotEmpty()) {
                    return ExecutorTerminalDecision.Complete(
                        NavigationTripExecutorTerminalOutcome.Coalesced(target.commandId),
                        "terminalCoalesced", reason.wire,
                    )
                }
            }
        }
        // Example: target trip A while the request names trip B gives TRIP_MISMATCH, even while A
        // is ending.
        if (expectedTripId != requestedTripId) {
            return ExecutorTerminalDecision.Complete(
                NavigationTripExecutorTerminalOutcome.Refused(NavigationTripExecutorTerminalRefusal.TRIP_MISMATCH),
                "terminalRefused", "tripMismatch",
            )
        }
        val current = executor
        // The executor must be registered for the target's trip and epoch. An executor left from
        // an earlier epoch counts as missing.
        if (current == null ||
            current.registration.tripId != expectedTripId ||
            current.registration.serviceEpoch != expectedServiceEpoch
        ) {
            return ExecutorTerminalDecision.Complete(
                NavigationTripExecutorTerminalOutcome.Refused(NavigationTripExecutorTerminalRefusal.NO_EXECUTOR),
                "terminalRefused", "noExecutor",
            )
        }
        // Recording the witness is the only state change on this path. No pending command is
        // created here.
        terminalExecutorRecoveryWitness = current.registration
        return ExecutorTerminalDecision.Submit(expectedTripId, expectedServiceEpoch)
    }

    /**
     * Clears the recovery witness when no terminal command is pending.
     */
    fun clearTerminalWitnessIfIdle() {
        // Only the witness is cleared; invokedExecutorCommandId is left as is.
        if (pending == null) {
            terminalExecutorRecoveryWitness = null
        }
    }

    // The command id is marked invoked before the run is handed out, so a repeated call for the same
    // command yields Coalesced instead of a second run.
    sealed class ExecutorInvocation {
        /**
         * Missing means no executor is registered for the command's trip and expected epoch.
         */
        data object Missing : ExecutorInvocation()
        data object Coalesced : ExecutorInvocation()
        data class Run(
            val run: (NavigationTripTerminalCommand, (Boolean) -> Unit) -> Unit,
        ) : ExecutorInvocation()
    }

    fun invokeExecutorOnce(
        commandId: String,
        command: NavigationTripTerminalCommand,
    ): ExecutorInvocation {
        val current = executor
        // The executor must match the command's trip and epoch. Otherwise nothing is marked
        // invoked.
        if (current == null ||
            current.registration.tripId != command.tripId ||
            current.registration.serviceEpoch != command.expectedServiceEpoch
        ) {
            return ExecutorInvocation.Missing
        }
        // Only the last invoked id is remembered. Example: invoking A, then B, then A again hands
        // out a run for A the second time.
        if (invokedExecutorCommandId == commandId) {
            return ExecutorInvocation.Coalesced
        }
        invokedExecutorCommandId = commandId
        return ExecutorInvocation.Run(current.run)
    }

    // Same generation and owner kind refreshes the run; another registration for the same trip and epoch
    // is Competing when both runtime owners are known and differ, otherwise Duplicate.
    fun registerGuidanceExecutor(
        tripId: String,
        runtimeGeneration: Long,
        ownerKind: NavigationTripGuidanceExecutorOwner,
        runtimeOwner: String? = null,
        run: (NavigationTripGuidanceCommand, (Boolean) -> Unit) -> Unit,
    ): GuidanceRegistration {
        val stable = identity
        val exposedTripId = stable?.tripId ?: return GuidanceRegistration.Refused(
            NavigationTripGuidanceExecutorRefusal.NO_HOST_IDENTITY,
        )
        // Guidance registration needs a committed trip. Any latch for the trip, ENDING or
        // TOMBSTONED, refuses it below.
        if (stable == null) {
            return GuidanceRegistration.Refused(NavigationTripGuidanceExecutorRefusal.NO_HOST_IDENTITY)
        }
        if (exposedTripId != tripId) {
            return GuidanceRegistration.Refused(NavigationTripGuidanceExecutorRefusal.IDENTITY_MISMATCH)
        }
        if (latch?.tripId == tripId) {
            return GuidanceRegistration.Refused(NavigationTripGuidanceExecutorRefusal.TRIP_TERMINATED)
        }

        // An executor for another trip or epoch does not block a new registration and is simply
        // replaced.
        guidanceExecutor?.let { current ->
            if (current.registration.tripId == tripId &&
                current.registration.serviceEpoch == stable.serviceEpoch
            ) {
                if (
                    current.registration.runtimeGeneration == runtimeGeneration &&
                    current.registration.ownerKind == ownerKind
                ) {
                    // Reuse the already-exposed registration; the first known runtime owner is kept.
                    guidanceExecutor = RegisteredGuidanceExecutor(
                        current.registration,
                        run,
                        current.runtimeOwner ?: runtimeOwner,
                    )
                    return GuidanceRegistration.Refreshed(current.registration)
                }
                // Example: stored owner "x" and new owner "y" gives Competing. If either owner is
                // null, the result is Duplicate. Either way the stored executor is kept.
                return when {
                    current.runtimeOwner != null &&
                        runtimeOwner != null &&
                        current.runtimeOwner != runtimeOwner -> GuidanceRegistration.Competing
                    else -> GuidanceRegistration.Duplicate
                }
            }
        }

        // Same skip-zero rule as executorGenerationCounter.
        guidanceExecutorGenerationCounter = (guidanceExecutorGenerationCounter + 1)
            .takeIf { it != 0L } ?: 1
        val registration = NavigationTripGuidanceExecutorRegistration(
            tripId = tripId,
            serviceEpoch = stable.serviceEpoch,
            runtimeGeneration = runtimeGeneration,
            executorGeneration = guidanceExecutorGenerationCounter,
            ownerKind = ownerKind,
        )
        guidanceExecutor = RegisteredGuidanceExecutor(registration, run, runtimeOwner)
        return GuidanceRegistration.Registered(registration)
    }

    fun unregisterGuidanceExecutor(tripId: String, runtimeGeneration: Long): Boolean {
        // Matches on trip id and runtimeGeneration only, and leaves the guidance hold alone.
        val current = guidanceExecutor ?: return false
        if (current.registration.tripId != tripId ||
            current.registration.runtimeGeneration != runtimeGeneration
        ) {
            return false
        }
        guidanceExecutor = null
        return true
    }

    fun mintPreTripIdentity(): NavigationTripServiceIdentity {
        // An existing identity of any kind, writer or pre-trip, committed or not, is returned
        // without bumping the epoch.
        identity?.let { return it }

        epochCounter++
        val token = "$PRE_TRIP_LEASE_TOKEN_PREFIX-" +
            newUuid().lowercase()
        return NavigationTripServiceIdentity(null, epochCounter, token).also {
            identity = it
            // Pre-trip identities have no writerSource, so liveTripIdentityWrittenBy,
            // liveWriterSourceToken and retireUncommittedWriter never match them.
            writerSource = null
        }
    }

    fun clearPreTripIdentity(): Boolean {
        val stable = identity ?: return false
        // Recognized by the token prefix alone. A committed identity whose lease token carries the
        // prefix, for example after tripCommitted with that token, is cleared too.
        if (!stable.writerLeaseToken.startsWith(PRE_TRIP_LEASE_TOKEN_PREFIX)) {
            return false
        }
        identity = null
        writerSource = null
        return true
    }

    fun adoptLoadedGuidanceHoldRecord(record: NavigationTripDurableGuidanceHold) {
        // Sets the record directly, with no write queued and no in-memory hold until
        // reconcileDurableHold runs under plain Guidance.
        durableHoldRecord = record
        // Keep the hold sequence counter at or above the loaded record's sequence (unsigned).
        if (unsignedLess(guidanceHoldSequenceCounter, record.holdSequence)) {
            guidanceHoldSequenceCounter = record.holdSequence
        }
    }

    /** Admitted transient command + its lifecycle phase. */
    data class Pending(val command: NavigationTripTerminalCommand, val phase: PendingPhase)

    /**
     * RECORDING lasts from submit until finish. ACCEPTED lasts until writerAcquired or writerEnded
     * clears pending.
     */
    enum class PendingPhase { RECORDING, ACCEPTED }

    /**
     * Pairs a terminal registration with the callback that runs commands. The Boolean callback is
     * passed through to the executor, and this class does not consume it.
     */
    class RegisteredExecutor(
        val registration: NavigationTripTerminalExecutorRegistration,
        val run: (NavigationTripTerminalCommand, (Boolean) -> Unit) -> Unit,
    )

    /**
     * runtimeOwner is compared only when two registrations collide on the same trip and epoch.
     */
    class RegisteredGuidanceExecutor(
        val registration: NavigationTripGuidanceExecutorRegistration,
        val run: (NavigationTripGuidanceCommand, (Boolean) -> Unit) -> Unit,
        val runtimeOwner: String? = null,
    )

    /**
     * Registered.replay is non-null only for a recovery registration on an ENDING trip, and
     * carries the accepted command to re-run.
     */
    sealed class TerminalRegistration {
        data class Registered(
            val registration: NavigationTripTerminalExecutorRegistration,
            val replay: NavigationTripTerminalCommand?,
        ) : TerminalRegistration()
        data class Idempotent(
            val registration: NavigationTripTerminalExecutorRegistration,
        ) : TerminalRegistration()
        data object Duplicate : TerminalRegistration()
        data class Refused(
            val refusal: NavigationTripTerminalExecutorRefusal,
        ) : TerminalRegistration()
    }

    /**
     * Refreshed replaces the run but keeps the earlier registration and its executorGeneration.
     */
    sealed class GuidanceRegistration {
        data class Registered(
            val registration: NavigationTripGuidanceExecutorRegistration,
        ) : GuidanceRegistration()
        data class Refreshed(
            val registration: NavigationTripGuidanceExecutorRegistration,
        ) : GuidanceRegistration()
        data object Duplicate : GuidanceRegistration()
        // A different runtime owner already holds the registration for this trip and epoch; nothing changes.
        data object Competing : GuidanceRegistration()
        data class Refused(
            val refusal: NavigationTripGuidanceExecutorRefusal,
        ) : GuidanceRegistration()
    }

    /**
     * Moved.run is null when no guidance executor matches the command's trip and epoch.
     */
    sealed class GuidanceDecision {
        data class Moved(
            val command: NavigationTripGuidanceCommand,
            val run: ((NavigationTripGuidanceCommand, (Boolean) -> Unit) -> Unit)?,
        ) : GuidanceDecision()
        data class AlreadyHeld(val tripId: String) : GuidanceDecision()
        data class Refused(val refusal: NavigationTripGuidanceRefusal) : GuidanceDecision()
    }

    /**
     * Record means the caller owns the command until finish. Joined means the completion will
     * arrive with finish's waiters. Complete means answer now.
     */
    sealed class SubmitDecision {
        data object Record : SubmitDecision()
        data object Joined : SubmitDecision()
        data class Complete(
            val submission: NavigationTripTerminalSubmission,
        ) : SubmitDecision()
    }

    /**
     * Complete carries log words for the caller. This class does not log them itself.
     */
    sealed class ExecutorTerminalDecision {
        data class Submit(
            val tripId: String,
            val serviceEpoch: Long,
        ) : ExecutorTerminalDecision()
        data class Complete(
            val outcome: NavigationTripExecutorTerminalOutcome,
            val logDecision: String,
            val logReason: String,
        ) : ExecutorTerminalDecision()
    }

    /**
     * guidancePhaseChanged reports whether an in-memory hold was released.
     */
    class WriterAcquisition(
        val executorRetired: Boolean,
        val guidancePhaseChanged: Boolean,
        val orphanedWaiters: List<(NavigationTripTerminalSubmission) -> Unit>,
    )

    /**
     * latchChanged is true only when a latch for a different trip was dropped. readopted reports
     * whether a durable hold became the live hold.
     */
    class TripCommit(
        val latchChanged: Boolean,
        val executorRetired: Boolean,
        val readopted: Boolean,
    )

    /**
     * delivered is the submission passed to finish, or Rejected(STALE_EPOCH) when the command was
     * no longer recording.
     */
    class Finish(
        val delivered: NavigationTripTerminalSubmission,
        val waiters: List<(NavigationTripTerminalSubmission) -> Unit>,
        val latchChanged: Boolean,
        val latchToPublish: NavigationTripTerminalLatch?,
        val guidancePhaseChanged: Boolean,
    )

    /**
     * latchChanged and latchToPublish are set only when a committed trip was tombstoned.
     */
    class WriterEnd(
        val latchChanged: Boolean,
        val latchToPublish: NavigationTripTerminalLatch?,
        val executorRetired: Boolean,
        val guidancePhaseChanged: Boolean,
        val orphanedWaiters: List<(NavigationTripTerminalSubmission) -> Unit>,
    )
}

/**
 * Reads a decoded number-like value as an `Int`: a `Long` is narrowed, a finite `Double` is
 * truncated, a `Boolean` reads as `1`/`0`. Anything else (including non-finite doubles) is null.
 */
fun nsNumberIntValue(value: Any?): Int? = when (value) {
    is Long -> value.toInt()
    is Int -> value
    is Double -> if (value.isFinite()) value.toInt() else null
    is Boolean -> if (value) 1 else 0
    else -> null
}

/**
 * Reads a decoded number-like value as a 64-bit value: an `Int` is widened, a finite `Double` is
 * truncated, a `Boolean` reads as `1`/`0`. Anything else (including non-finite doubles) is null.
 */
fun nsNumberUInt64Value(value: Any?): Long? = when (value) {
    is Long -> value
    is Int -> value.toLong()
    is Double -> if (value.isFinite()) value.toLong() else null
    is Boolean -> if (value) 1L else 0L
    else -> null
}

/** Compares two `Long`s as unsigned 64-bit values (sign bit flipped before a signed compare). */
fun unsignedLess(a: Long, b: Long): Boolean =
    (a xor Long.MIN_VALUE) < (b xor Long.MIN_VALUE)
