package com.velvenix.liveev.trip

import android.content.Context

import com.velvenix.liveev.link.PhoneDirectionsCoordinator
import com.velvenix.liveev.link.ProjectionLink
import com.velvenix.liveev.navmap.NavCarMirrorHub

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger

import java.util.UUID

/**
 * The process-owned trip host. Every engine — the visible phone UI engine
 * and each headless background engine — registers here, and this host owns
 * each engine's trip lifetime:
 *
 *  - One authority / journal / latch / terminal-executor set per process,
 *    activated exactly once no matter how many engines attach.
 *  - Per-engine executor wiring and per-engine stream custody.
 *  - On UI engine death, a terminal is submitted only when the dying engine
 *    wrote the live trip and neither a car scene nor a registry hold keeps it.
 *
 * Registration must run on the main thread; engine retirement is moved onto
 * the main thread when reported elsewhere.
 */
class LiveEvTripHost(
    private val journal: ActiveTripJournalCoordinator,
    val authority: NavigationTripAuthority,
    private val latch: NavigationTripLatchChannel,
    private val terminalExecutors: NavigationTripTerminalExecutorChannel,
    private val guidanceExecutors: NavigationTripGuidanceExecutorChannel,
    private val custody: NavLocationStreamCustody,
    private val settings: SettingsSyncChannel,
    private val main: TripMainThread,
    private val newUuid: () -> String = { UUID.randomUUID().toString() },
    // Phone-side direction lists. Optional.
    private val directions: TripUiDirections? = null,
) {
    private val engines = ArrayList<TripEngineRegistration>()
    private var boundUi: TripEngineRegistration? = null
    private val uiBindingObservers = ArrayList<TripUiEngineBindingObserver>()
    // Whether a car scene is present; production wires this to
    // `ProjectionLink.connected`.
    @Volatile
    var carScenePresent: () -> Boolean = { false }
    // Whether the run registry holds the given endpoint's run.
    @Volatile
    var registryHoldsEndpoint: (String) -> Boolean = { false }
    private var started = false
    private val startLock = Any()

    /** Snapshot of the live engines. */
    val liveEngines: List<TripEngineRegistration> get() = engines.toList()

    /** The newest registered phone-UI engine binding. */
    val newestLiveUiEngine: TripEngineRegistration? get() = boundUi

    /**
     * Process-wide activation, exactly once. Discards any persisted
     * active-trip session and wires the authority to its journal and the
     * latch to the authority. Idempotent.
     */
    fun start() {
        // Only the flag is set under the lock; a second caller returns as soon as it sees true,
        // even if the first caller's activation below is still running.
        synchronized(startLock) {
            if (started) return
            started = true
        }
        journal.discardPersistedSessionAtLaunch { outcome ->
            TripLog.i("cold launch reset outcome=${outcome.wire}")
        }
        authority.activate(journal)
        latch.observe(authority)
    }

    /**
     * Registers one Flutter engine's method channels against the process
     * singletons. Replay with the same messenger returns the same
     * registration; a second role for that messenger is a wiring violation.
     *
     * [attachObserver] receives the engine's lifetime observer, which retires
     * the registration when the engine goes away.
     */
    fun registerEngine(
        messenger: BinaryMessenger,
        role: TripEngineRole,
        attachObserver: (TripEngineLifetimeObserver) -> Unit,
    ): TripEngineRegistration {
        // engines, boundUi and the observer list are unsynchronized. They stay consistent only
        // because registration asserts main and retirement re-posts to main.
        check(main.isCurrent) { "LiveEvTripHost.registerEngine is main-thread only" }
        check(synchronized(startLock) { started }) {
            "LiveEvTripHost.ensureStarted must run before registerEngine"
        }
        // Messengers are matched by identity. A replay returns the existing registration without
        // registering any channel again.
        engines.firstOrNull { it.messenger === messenger }?.let { existing ->
            check(existing.role == role) {
                "A Flutter engine cannot change its trip-host role."
            }
            return existing
        }
        // For example "engine-" + role.wire + "-" + a lowercased random UUID, so each registration
        // gets a distinct token even for the same role.
        val sourceToken = "engine-${role.wire}-${newUuid().lowercase()}"
        val custodyToken: String
        when (role) {
            TripEngineRole.UI -> {
                settings.register(messenger)
                directions?.registerUI(messenger)
                latch.register(messenger, role.wire)
                terminalExecutors.register(messenger, sourceToken, authority)
                guidanceExecutors.register(messenger, sourceToken, authority)
                journal.registerEndpoint(sourceToken, messenger)
                custodyToken = custody.register(messenger, sourceToken, true)
            }
            TripEngineRole.HEADLESS -> {
                journal.registerEndpoint(sourceToken, messenger)
                custodyToken = custody.register(messenger, sourceToken, false)
                latch.register(messenger, role.wire)
                guidanceExecutors.register(messenger, sourceToken, authority)
            }
        }
        val registration = TripEngineRegistration(
            role = role,
            sourceToken = sourceToken,
            messenger = messenger,
            custodyRegistrationToken = custodyToken,
        )
        // The engine is appended before rebinding, so lastOrNull below picks this engine as the
        // newest UI engine.
        engines += registration
        // The observer is attached only after the registration is in engines, so a retirement it
        // reports can find and remove it.
        attachObserver(
            TripEngineLifetimeObserver(registration) { reported ->
                retireEngine(reported)
            },
        )
        if (role == TripEngineRole.UI) {
            rebindNewestUiEngine()
        }
        return registration
    }

    /**
     * Main-thread watcher for the newest UI engine. The observer receives the
     * current binding immediately, then changes only when the host rebinds.
     */
    fun addUiBindingObserver(observer: TripUiEngineBindingObserver) {
        // Observers are deduplicated by identity. The current binding is delivered immediately
        // even when the observer was already present.
        if (uiBindingObservers.none { it === observer }) uiBindingObservers += observer
        observer.tripUiEngineBound(boundUi)
    }

    fun removeUiBindingObserver(observer: TripUiEngineBindingObserver) {
        uiBindingObservers.removeAll { it === observer }
    }

    private fun retireEngine(registration: TripEngineRegistration) {
        if (!main.isCurrent) {
            main.post { retireEngine(registration) }
            return
        }
        // Retirement can be reported more than once, for example once directly and once after a
        // re-post. Only a call for which markRetired reports true goes on to unregister.
        if (!registration.markRetired()) return
        engines.remove(registration)
        val sourceToken = registration.sourceToken
        // For a UI engine, the car/hold state is captured now and the journal
        // runs the home-boundary check on the main thread when it is owed.
        var homeBoundary: (() -> Unit)? = null
        if (registration.role == TripEngineRole.UI) {
            // Car and hold are sampled at retirement time. The deferred boundary uses these
            // captured values, not the state at the moment the journal runs it.
            val car = carScenePresent()
            val hold = registryHoldsEndpoint(sourceToken)
            // The journal may invoke this from another thread, so the check is re-posted to main
            // when needed.
            homeBoundary = {
                if (main.isCurrent) {
                    recordHomeBoundaryIfOwed(registration, car, hold)
                } else {
                    main.post { recordHomeBoundaryIfOwed(registration, car, hold) }
                }
            }
        }
        journal.unregisterEndpoint(sourceToken, homeBoundary)
        custody.unregister(sourceToken, registration.custodyRegistrationToken)
        when (registration.role) {
            TripEngineRole.UI -> {
                guidanceExecutors.retireEngine(sourceToken)
                terminalExecutors.retireEngine(sourceToken)
                settings.unregister(registration.messenger)
                directions?.unregisterUI(registration.messenger)
            }
            TripEngineRole.HEADLESS -> {
                guidanceExecutors.unregister(sourceToken)
            }
        }
        latch.unregister(registration.messenger)
        // Rebinding runs after removal, so the next-newest UI engine takes over, or the binding
        // becomes null when none is left.
        if (registration.role == TripEngineRole.UI) rebindNewestUiEngine()
    }

    // A SYSTEM_CANCEL terminal goes out only when a committed trip with a tripId was written by
    // this engine's token and neither a car scene nor a registry hold keeps it. writesTrip by
    // itself only affects the log line and the uncommitted branch.
    private fun recordHomeBoundaryIfOwed(registration: TripEngineRegistration, car: Boolean, hold: Boolean) {
        val sourceToken = registration.sourceToken
        val writesTrip = authority.liveWriterSourceToken == sourceToken
        val identity = authority.liveTripIdentityWrittenBy(sourceToken)
        val tripId = identity?.tripId
        val cancelTrip = identity != null && tripId != null && !car && !hold
        TripLog.i(
            "ui engine died writer=${writesTrip.flag()} car=${car.flag()} " +
                "hold=${hold.flag()} -> terminal=" +
                (if (cancelTrip) NavigationTripTerminalReason.SYSTEM_CANCEL.wire else "none"),
        )
        // If a committed identity exists but car or hold is true, nothing is submitted and the
        // trip stays live. The uncommitted writer is retired only when no committed identity
        // exists.
        if (identity != null && tripId != null) {
            if (cancelTrip) {
                val command = NavigationTripTerminalCommand(
                    newUuid().lowercase(),
                    tripId,
                    identity.serviceEpoch,
                    NavigationTripTerminalReason.SYSTEM_CANCEL,
                )
                // The submission result is only logged; accepted, coalesced and rejected are all
                // treated the same here.
                authority.submitTerminal(command) { result ->
                    val outcomeName = when (result) {
                        is NavigationTripTerminalSubmission.Accepted -> "accepted"
                        is NavigationTripTerminalSubmission.Coalesced -> "coalesced"
                        is NavigationTripTerminalSubmission.Rejected -> "rejected"
                    }
                    TripLog.i(
                        "ui engine died terminal=${NavigationTripTerminalReason.SYSTEM_CANCEL.wire} " +
                            "outcome=$outcomeName",
                    )
                }
            }
        } else if (writesTrip && !car && !hold) {
            // No committed trip: retire the writer identity that never committed.
            authority.retireUncommittedWriterIdentity(sourceToken)?.let { target ->
                val phase = NavigationTripGuidanceExecutorChannel.encode(target)["phase"]
                TripLog.i("ui engine died uncommitted writer retired phase=$phase")
            }
        }
    }

    private fun rebindNewestUiEngine() {
        val replacement = engines.lastOrNull { it.role == TripEngineRole.UI }
        // Observers are not notified when the newest UI engine is unchanged, for example after a
        // headless engine retires.
        if (replacement === boundUi) return
        boundUi = replacement
        // A copy is iterated so an observer may add or remove observers during the callback.
        for (observer in uiBindingObservers.toList()) {
            observer.tripUiEngineBound(replacement)
        }
    }

    // Renders flags as 1 or 0 in log lines.
    private fun Boolean.flag() = if (this) 1 else 0

    companion object {
        @Volatile
        private var process: LiveEvTripHost? = null

        val current: LiveEvTripHost? get() = process

        /**
         * Registers a Flutter engine against the process host and adds the
         * engine's lifetime observer as a plugin of that engine.
         */
        fun registerEngine(engine: FlutterEngine, role: TripEngineRole): TripEngineRegistration {
            val host = checkNotNull(process) {
                "LiveEvTripHost.ensureStarted must run before registerEngine"
            }
            return host.registerEngine(
                messenger = engine.dartExecutor.binaryMessenger,
                role = role,
                attachObserver = { observer -> engine.plugins.add(observer) },
            )
        }

        /**
         * Builds the process host over the shared singletons, wires the car
         * mirror and projection hooks, starts it and publishes it.
         */
        fun ensureStarted(context: Context): LiveEvTripHost {
            // The host lives for the process, so it keeps only the application context.
            val appContext = context.applicationContext
            return ensureStarted {
                LiveEvTripHost(
                    journal = ActiveTripJournalCoordinator.shared(appContext),
                    authority = NavigationTripAuthority.shared,
                    latch = NavigationTripLatchChannel.shared,
                    terminalExecutors = NavigationTripTerminalExecutorChannel.shared,
                    guidanceExecutors = NavigationTripGuidanceExecutorChannel.shared,
                    custody = NavLocationStreamCustody.shared,
                    settings = SettingsSyncChannel.shared(appContext),
                    main = AndroidTripMainThread,
                    directions = PhoneDirectionsCoordinator.shared,
                ).also { host ->
                    NavCarMirrorHub.shared.guidanceHoldProbe = {
                        host.authority.guidanceHold != null
                    }
                    // registryHoldsEndpoint is not set here and keeps its default of false.
                    host.carScenePresent = { ProjectionLink.shared.connected }
                    // Car → phone guidance is forwarded to the phone directions coordinator.
                    NavCarMirrorHub.shared.onPhoneGuidance = { guidance ->
                        PhoneDirectionsCoordinator.shared.setPhoneGuidance(guidance)
                    }
                }
            }
        }

        /** Unit-test seam: a host built over fakes (no Android). */
        internal fun ensureStarted(factory: () -> LiveEvTripHost): LiveEvTripHost =
            process ?: synchronized(this) {
                // start() runs before the host is published, so `current` and the companion
                // registerEngine never see an unstarted host. The second null check under the lock
                // keeps two racing callers from building two hosts.
                process ?: factory().also {
                    it.start()
                    process = it
                }
            }

        /** Unit-test teardown seam — drops the process host. */
        internal fun resetForTesting() {
            process = null
        }
    }
}
