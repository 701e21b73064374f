/*
 * Drives one car trip through CarTripPhase values: pick starts route planning, a plan result opens
 * the preview, go starts the trip, and exit, resume, end, host stop, recovery and session teardown
 * move it between guidance, a kept route and ending, then back to browse. Each call updates the
 * fields and returns a CarTripResult of effects and a screen transition for the caller to carry
 * out. Replies come back through the on...Result methods, which drop any reply that no longer
 * matches the current serial, trip id or phase. prefs.routeKeptTripId holds the trip id while the
 * route is kept.
 */
package com.velvenix.liveev.car

/**
 * The car trip state machine. Pure Kotlin: it returns effect lists and
 * screen transitions and never calls native SDK methods itself.
 */
class CarTripStateMachine(private val prefs: CarPrefs) {
    companion object {
        const val REASON_DISCONNECT = "carDisconnect"
        const val REASON_HOST_STOP = "hostStopNavigation"
    }

    var phase: CarTripPhase = CarTripPhase.BROWSE
        private set
    var destination: CarDestination? = null
        private set
    var plan: CarPlan? = null
        private set
    var selectedRouteChoiceId: String? = null
        private set
    var tripId: String? = null
        private set

    /** Token for the most recent pick. */
    var pickSerial: Int = 0
        private set

    /**
     * Set when a NavigationStarted effect is emitted and cleared when NavigationEnded is emitted
     * or the host stops navigation, so each start is paired with at most one end.
     */
    var navigationStarted: Boolean = false
        private set
    var lastNotice: String? = null
        private set

    // Resume/start-cancel bookkeeping.
    var resumePending: Boolean = false
        private set
    var startCancelled: Boolean = false
        private set

    /** The phase to restore if an END fails. */
    private var phaseBeforeEnding: CarTripPhase? = null
    /**
     * Reason given to cancelStart, used for the End effect if the cancelled start later reports a
     * trip; when it is null, "startCancelled" is used.
     */
    private var startCancelReason: String? = null

    /** True while a trip is starting, running, kept or ending. */
    val tripActive: Boolean
        get() = phase == CarTripPhase.GUIDANCE ||
            phase == CarTripPhase.ROUTE_KEPT ||
            phase == CarTripPhase.ENDING ||
            phase == CarTripPhase.STARTING

    fun pick(dest: CarDestination): CarTripResult {
        // While a trip is active the pick changes nothing except lastNotice, and only a
        // "tripActive" notice is returned.
        if (tripActive) return notice("tripActive")
        // Bumping the serial makes any plan still in flight stale: pick A gets serial 1, pick B
        // gets 2, and a late result for serial 1 is then dropped by onPlanResult.
        pickSerial += 1
        destination = dest
        plan = null
        selectedRouteChoiceId = null
        phase = CarTripPhase.PREVIEW_LOADING
        return CarTripResult(
            listOf(CarTripEffect.Plan(serial = pickSerial, destination = dest)),
            CarScreenTransition.POP_TO_ROOT_PUSH_PREVIEW,
        )
    }

    fun onPlanResult(serial: Int, result: CarPlan?, errorCode: String?): CarTripResult {
        // Stale serials are ignored, and so are results that arrive after notNow or go has left
        // PREVIEW_LOADING.
        if (serial != pickSerial || phase != CarTripPhase.PREVIEW_LOADING) {
            return CarTripResult.NONE
        }
        // A null plan and a plan with no routes both count as failure.
        if (result == null || result.routes.isEmpty()) {
            phase = CarTripPhase.PREVIEW_FAILED
            val code = errorCode ?: "routePlanningFailed"
            lastNotice = code
            return CarTripResult(listOf(CarTripEffect.Notice(code)))
        }
        plan = result
        // The first route is selected by default.
        selectedRouteChoiceId = result.routes.first().routeChoiceId
        phase = CarTripPhase.PREVIEW
        return CarTripResult.NONE
    }

    fun adoptReplannedPlan(result: CarPlan, routeChoiceId: String?): Boolean {
        if (phase != CarTripPhase.PREVIEW || result.routes.isEmpty()) return false
        plan = result
        // If routeChoiceId is null or is not in the new plan, the selection falls back to the new
        // plan's first route.
        val selected = result.routes.firstOrNull { it.routeChoiceId == routeChoiceId }
        selectedRouteChoiceId = selected?.routeChoiceId ?: result.routes.first().routeChoiceId
        return true
    }

    fun selectRoute(routeChoiceId: String): Boolean {
        if (phase != CarTripPhase.PREVIEW) return false
        // The != false test rejects both a missing plan, where the chain yields null, and a plan
        // with no matching route, where none yields true.
        if (plan?.routes?.none { it.routeChoiceId == routeChoiceId } != false) return false
        selectedRouteChoiceId = routeChoiceId
        return true
    }

    fun notNow(): CarTripResult {
        if (phase != CarTripPhase.PREVIEW &&
            phase != CarTripPhase.PREVIEW_LOADING &&
            phase != CarTripPhase.PREVIEW_FAILED
        ) return CarTripResult.NONE
        // Bumping the serial discards a plan result that is still pending.
        pickSerial += 1
        phase = CarTripPhase.BROWSE
        plan = null
        destination = null
        selectedRouteChoiceId = null
        return CarTripResult(
            listOf(CarTripEffect.ClearRoute),
            CarScreenTransition.POP_TO_ROOT,
        )
    }

    fun go(): CarTripResult {
        val currentPlan = plan
        val routeChoiceId = selectedRouteChoiceId
        // Without a loaded plan and a selected route, go does nothing.
        if (phase != CarTripPhase.PREVIEW || currentPlan == null || routeChoiceId == null) {
            return CarTripResult.NONE
        }
        phase = CarTripPhase.STARTING
        return CarTripResult(
            listOf(CarTripEffect.Start(plan = currentPlan, routeChoiceId = routeChoiceId)),
            CarScreenTransition.POP_TO_ROOT_PUSH_GUIDANCE,
        )
    }

    fun onStartResult(ok: Boolean, startedTripId: String?, errorCode: String?): CarTripResult {
        // Once a start is cancelled, its result is handled here whatever the phase is now.
        if (startCancelled) {
            startCancelled = false
            val reason = startCancelReason ?: "startCancelled"
            startCancelReason = null
            if (ok && startedTripId != null) {
                // The start succeeded after being cancelled: end that trip right away.
                tripId = startedTripId
                // Restoring to ROUTE_KEPT means a failed END leaves the trip kept instead of stuck
                // in ENDING.
                phaseBeforeEnding = CarTripPhase.ROUTE_KEPT
                phase = CarTripPhase.ENDING
                return CarTripResult(
                    listOf(
                        CarTripEffect.SilenceVoice,
                        CarTripEffect.End(tripId = startedTripId, reason = reason),
                    ),
                )
            }
            // A cancelled start that failed or returned no trip id goes straight back to browse.
            return toBrowseAfterTerminal()
        }
        // Without a cancellation, only a STARTING phase accepts a start result.
        if (phase != CarTripPhase.STARTING) return CarTripResult.NONE
        if (!ok || startedTripId == null) {
            phase = CarTripPhase.PREVIEW_FAILED
            val code = errorCode ?: "startFailed"
            lastNotice = code
            return CarTripResult(
                listOf(CarTripEffect.Notice(code), CarTripEffect.ClearRoute),
            )
        }
        tripId = startedTripId
        // The trip is now running rather than kept, so the stored kept id is cleared.
        prefs.routeKeptTripId = null
        phase = CarTripPhase.GUIDANCE
        val effects = mutableListOf<CarTripEffect>()
        // NavigationStarted is emitted only if navigation is not already marked as started.
        if (!navigationStarted) {
            navigationStarted = true
            effects.add(CarTripEffect.NavigationStarted)
        }
        return CarTripResult(effects)
    }

    /**
     * Cancels a start whose result is still pending; a trip that the start
     * result later reports is ended at once.
     */
    fun cancelStart(reason: String): CarTripResult {
        if (phase != CarTripPhase.STARTING) return CarTripResult.NONE
        startCancelled = true
        startCancelReason = reason
        // No trip id exists yet; onStartResult either ends the trip that arrives or returns to
        // browse.
        phaseBeforeEnding = CarTripPhase.ROUTE_KEPT
        phase = CarTripPhase.ENDING
        return CarTripResult(listOf(CarTripEffect.SilenceVoice))
    }

    fun exit(): CarTripResult {
        val currentTripId = tripId
        if (phase != CarTripPhase.GUIDANCE || currentTripId == null) return CarTripResult.NONE
        phase = CarTripPhase.ROUTE_KEPT
        // The kept trip id is stored in prefs before effects are returned, so it is saved even if
        // the effects are never carried out.
        prefs.routeKeptTripId = currentTripId
        return CarTripResult(
            listOf(CarTripEffect.Hold(currentTripId), CarTripEffect.SilenceVoice) +
                endNavigationIfStarted(),
        )
    }

    /**
     * Back acts only during guidance, where it behaves like exit.
     */
    fun back(): CarTripResult = if (phase == CarTripPhase.GUIDANCE) exit() else CarTripResult.NONE

    fun resume(): CarTripResult {
        val currentTripId = tripId
        // resumePending blocks a second Resume while one is still outstanding.
        if (phase != CarTripPhase.ROUTE_KEPT || currentTripId == null || resumePending) {
            return CarTripResult.NONE
        }
        resumePending = true
        return CarTripResult(listOf(CarTripEffect.Resume(currentTripId)))
    }

    fun onResumeResult(resumedTripId: String, ok: Boolean): CarTripResult {
        // A reply counts only if it answers the outstanding resume for the current trip while the
        // route is still kept; end and onRecovered clear resumePending, so replies arriving after
        // them are dropped.
        if (!resumePending || resumedTripId != tripId || phase != CarTripPhase.ROUTE_KEPT) {
            return CarTripResult.NONE
        }
        resumePending = false
        // On failure the phase stays ROUTE_KEPT, so resume can be tried again.
        if (!ok) {
            lastNotice = "resumeFailed"
            return CarTripResult(listOf(CarTripEffect.Notice("resumeFailed")))
        }
        phase = CarTripPhase.GUIDANCE
        prefs.routeKeptTripId = null
        val effects = mutableListOf<CarTripEffect>()
        if (!navigationStarted) {
            navigationStarted = true
            effects.add(CarTripEffect.NavigationStarted)
        }
        return CarTripResult(effects)
    }

    fun end(reason: String): CarTripResult {
        val currentTripId = tripId
        if (currentTripId == null || (phase != CarTripPhase.GUIDANCE && phase != CarTripPhase.ROUTE_KEPT)) {
            return CarTripResult.NONE
        }
        // Saved so that onEndResult can restore it if the END fails.
        phaseBeforeEnding = phase
        phase = CarTripPhase.ENDING
        // Clears a pending resume so that its late reply is ignored.
        resumePending = false
        return CarTripResult(
            listOf(
                CarTripEffect.SilenceVoice,
                CarTripEffect.End(tripId = currentTripId, reason = reason),
            ),
        )
    }

    fun onEndResult(endedTripId: String, ok: Boolean): CarTripResult {
        // Results for any other trip id are ignored; a success returns to browse whatever the
        // phase.
        if (endedTripId != tripId) return CarTripResult.NONE
        if (!ok) {
            // A failed END never strands the phase in ENDING.
            if (phase == CarTripPhase.ENDING) {
                // For example, an END sent from GUIDANCE that fails puts the phase back to
                // GUIDANCE.
                phase = phaseBeforeEnding ?: CarTripPhase.ROUTE_KEPT
            }
            lastNotice = "endFailed"
            return CarTripResult(listOf(CarTripEffect.Notice("endFailed")))
        }
        return toBrowseAfterTerminal()
    }

    fun onStopNavigation(): CarTripResult {
        // The host has already stopped navigation, so the flag is cleared first and no
        // NavigationEnded is emitted for it later.
        navigationStarted = false
        val currentTripId = tripId
        return when (phase) {
            CarTripPhase.GUIDANCE -> {
                // A host stop keeps the route, then ends the trip.
                if (currentTripId == null) return CarTripResult(listOf(CarTripEffect.SilenceVoice))
                phase = CarTripPhase.ROUTE_KEPT
                prefs.routeKeptTripId = currentTripId
                // end now sees ROUTE_KEPT and saves it, so a failed END leaves the trip kept
                // rather than in guidance. The result is Hold, SilenceVoice, End.
                val result = end(REASON_HOST_STOP)
                CarTripResult(listOf(CarTripEffect.Hold(currentTripId)) + result.effects, result.screen)
            }
            CarTripPhase.ROUTE_KEPT -> end(REASON_HOST_STOP)
            CarTripPhase.STARTING -> cancelStart(REASON_HOST_STOP)
            CarTripPhase.ENDING -> {
                // If the END was sent from guidance, a failure now falls back to ROUTE_KEPT,
                // because the host has stopped navigation.
                if (phaseBeforeEnding == CarTripPhase.GUIDANCE) {
                    phaseBeforeEnding = CarTripPhase.ROUTE_KEPT
                }
                CarTripResult(listOf(CarTripEffect.SilenceVoice))
            }
            else -> CarTripResult(listOf(CarTripEffect.SilenceVoice))
        }
    }

    fun onRecovered(
        recoveredTripId: String?,
        atDestination: Boolean,
        held: Boolean = false,
    ): CarTripResult {
        // Any recovery makes a pending resume void.
        resumePending = false
        if (recoveredTripId == null) {
            prefs.routeKeptTripId = null
            tripId = null
            // Preview phases carry on unchanged when no trip is recovered.
            if (phase == CarTripPhase.PREVIEW_LOADING ||
                phase == CarTripPhase.PREVIEW ||
                phase == CarTripPhase.PREVIEW_FAILED
            ) return CarTripResult.NONE
            // A trip that the service no longer has leaves its screens, as a terminal does.
            val screen = if (tripActive) CarScreenTransition.POP_TO_ROOT else CarScreenTransition.NONE
            // The screen was chosen above before this reset, because tripActive reads the phase as
            // it was.
            phase = CarTripPhase.BROWSE
            return CarTripResult(endNavigationIfStarted() + CarTripEffect.ClearRoute, screen)
        }
        tripId = recoveredTripId
        // At the destination the recovered trip is ended; a failed END falls back to ROUTE_KEPT.
        if (atDestination) {
            // Recovered at the destination: end the trip.
            phaseBeforeEnding = CarTripPhase.ROUTE_KEPT
            phase = CarTripPhase.ENDING
            return CarTripResult(
                listOf(
                    CarTripEffect.SilenceVoice,
                    CarTripEffect.End(tripId = recoveredTripId, reason = "reconnectAtDestination"),
                ),
            )
        }
        // held chooses between a kept route with Hold and silence, and live guidance; both push
        // the guidance screen.
        return if (held) {
            // A held recovery lands in ROUTE_KEPT.
            phase = CarTripPhase.ROUTE_KEPT
            prefs.routeKeptTripId = recoveredTripId
            CarTripResult(
                listOf(CarTripEffect.Hold(recoveredTripId), CarTripEffect.SilenceVoice) +
                    endNavigationIfStarted(),
                CarScreenTransition.POP_TO_ROOT_PUSH_GUIDANCE,
            )
        } else {
            phase = CarTripPhase.GUIDANCE
            prefs.routeKeptTripId = null
            val effects = mutableListOf<CarTripEffect>()
            if (!navigationStarted) {
                navigationStarted = true
                effects.add(CarTripEffect.NavigationStarted)
            }
            CarTripResult(effects, CarScreenTransition.POP_TO_ROOT_PUSH_GUIDANCE)
        }
    }

    fun onOrphanRecovered(recoveredTripId: String, held: Boolean = false): CarTripResult {
        // Never clobber a trip that is starting, running, kept or ending.
        if (phase == CarTripPhase.GUIDANCE || phase == CarTripPhase.ROUTE_KEPT ||
            phase == CarTripPhase.ENDING || phase == CarTripPhase.STARTING
        ) return CarTripResult.NONE
        // Invalidate any pending plan result.
        pickSerial += 1
        // atDestination is false here, so an orphan lands in guidance or a kept route, never in
        // ENDING.
        return onRecovered(recoveredTripId, atDestination = false, held = held)
    }

    fun onSessionDestroy(
        arrived: Boolean,
        dwellArmed: Boolean,
        liveCarLedTripId: String? = null,
    ): CarTripResult {
        // An END is already in flight, so nothing more is sent.
        if (phase == CarTripPhase.ENDING) return CarTripResult.NONE
        val currentTripId = tripId
        // Here only End is sent, without SilenceVoice; the reason is "arrivalOnDestroy" if arrived
        // or dwellArmed is set, and REASON_DISCONNECT otherwise.
        if (currentTripId != null &&
            (phase == CarTripPhase.GUIDANCE || phase == CarTripPhase.ROUTE_KEPT)
        ) {
            phaseBeforeEnding = phase
            phase = CarTripPhase.ENDING
            return CarTripResult(
                listOf(
                    CarTripEffect.End(
                        currentTripId,
                        if (arrived || dwellArmed) "arrivalOnDestroy" else REASON_DISCONNECT,
                    ),
                ),
            )
        }
        // A live car-led trip that this machine doesn't track.
        val live = liveCarLedTripId
        if (live != null) {
            // The live id is adopted so that onEndResult will match the reply for it.
            tripId = live
            phaseBeforeEnding = CarTripPhase.ROUTE_KEPT
            phase = CarTripPhase.ENDING
            return CarTripResult(listOf(CarTripEffect.End(live, REASON_DISCONNECT)))
        }
        return CarTripResult.NONE
    }

    private fun endNavigationIfStarted(): List<CarTripEffect> {
        // Emits NavigationEnded only once for each start, because the flag is cleared here.
        if (!navigationStarted) return emptyList()
        navigationStarted = false
        return listOf(CarTripEffect.NavigationEnded)
    }

    /**
     * Resets all trip state after a successful END or a cancelled start that produced no trip,
     * clears the route and pops to the root screen.
     */
    private fun toBrowseAfterTerminal(): CarTripResult {
        val effects = mutableListOf<CarTripEffect>()
        if (navigationStarted) {
            navigationStarted = false
            effects.add(CarTripEffect.NavigationEnded)
        }
        effects.add(CarTripEffect.ClearRoute)
        phase = CarTripPhase.BROWSE
        tripId = null
        plan = null
        destination = null
        selectedRouteChoiceId = null
        resumePending = false
        startCancelled = false
        startCancelReason = null
        prefs.routeKeptTripId = null
        return CarTripResult(effects, CarScreenTransition.POP_TO_ROOT)
    }

    private fun notice(reason: String): CarTripResult {
        // lastNotice records the reason; no other field changes.
        lastNotice = reason
        return CarTripResult(listOf(CarTripEffect.Notice(reason)))
    }
}
