package com.velvenix.liveev.car

/**
 * The runtime owner of the arrival cue and the 30s auto-end dwell timer.
 * Pure coordination over injected seams: the dwell timer rides the
 * injectable [CarScheduler], and the UI (alert / toast) plus the actual
 * trip end are callbacks, so the dwell state machine is testable without
 * an Auto host.
 *
 * Fed one state snapshot per tick (trip id, the arrival latch,
 * termination in flight, and whether the MAIN screen is frontmost).
 * Adds the two effects [CarArrivalDwellPolicy] doesn't make on its own —
 * showing the arrival cue and firing the auto-end.
 */
class CarArrivalController(
    private val scheduler: CarScheduler,
    private val showAlert: () -> Unit,
    private val showToast: () -> Unit,
    /** Fired when the dwell matures with the armed trip id. */
    private val autoEnd: (String) -> Unit,
    /** Takes down the arrival alert — on departure, ending and reset. */
    private val dismissAlert: () -> Unit = {},
) {
    // Tracks only the modal; the toast fallback never sets it, so dismissAlert is never called for
    // a toast.
    var alertUp: Boolean = false
        private set

    /** The arrival cue's tracked surface (see [CarArrivalSurface]). */
    var surface: CarArrivalSurface = CarArrivalSurface.NONE
        private set

    var armedForTripId: String? = null
        private set
    var firedForTripId: String? = null
        private set

    private var tripId: String? = null
    private var alertShownForEpisode = false

    private val dwell = Runnable { onDwellElapsed() }

    // True from ARM until the dwell is cancelled or fires.
    val dwellArmed: Boolean get() = armedForTripId != null

    /**
     * Feed the latest state. [arrived] is the arrival latch;
     * [terminationInFlight] is true while a trip end is in flight;
     * [frontmost] is whether MAIN is on screen (the modal-vs-toast branch).
     *
     * Departure tears down first, then the cue presentation, then the
     * dwell policy last.
     */
    fun onTick(
        tripId: String?,
        arrived: Boolean,
        terminationInFlight: Boolean,
        frontmost: Boolean,
    ) {
        this.tripId = tripId
        // Departed: tear down the cue, forget the trip that fired, and
        // clear a resting modal or fallback, or an ending surface, so a
        // re-arrival can present a fresh one.
        if (CarArrivalDwellPolicy.clearsFiredLatch(arrived)) {
            takeDownAlert("departed")
            firedForTripId = null
            alertShownForEpisode = false
            if (surface == CarArrivalSurface.MODAL || surface == CarArrivalSurface.FALLBACK ||
                surface == CarArrivalSurface.ENDING
            ) {
                surface = CarArrivalSurface.NONE
            }
        } else if (tripId != null && surface == CarArrivalSurface.NONE && !terminationInFlight) {
            // Only presents from NONE, so a resting or ending cue is never re-presented. The first
            // cue of an episode waits for a tick that is still arrived.
            present(frontmost)
        }

        // Decided after presentation, so a cue shown on this tick already counts as resting and
        // the dwell can arm on the same tick.
        apply(
            CarArrivalDwellPolicy.decide(
                CarArrivalDwellPolicy.Input(
                    arrived = arrived,
                    tripId = tripId,
                    terminationInFlight = terminationInFlight,
                    // Both the modal and the toast fallback count as the
                    // surface resting; only the ending state does not.
                    arrivalSurfaceResting =
                        surface == CarArrivalSurface.MODAL ||
                            surface == CarArrivalSurface.FALLBACK,
                    armedForTripId = armedForTripId,
                    firedForTripId = firedForTripId,
                ),
            ),
            tripId,
        )
    }

    /**
     * MAIN's frontmost edge. A cue that fell back to a toast because MAIN
     * wasn't on screen is now promoted to the modal alert, once per
     * arrival episode. No guard on [armedForTripId] — the cue shows even
     * when the dwell is no longer armed.
     */
    fun onFrontmostChanged(frontmost: Boolean) {
        // The episode flag stops a FALLBACK reached through onEndFailed from promoting again after
        // the modal was already shown for this arrival.
        if (frontmost && surface == CarArrivalSurface.FALLBACK && !alertShownForEpisode) {
            surface = CarArrivalSurface.MODAL
            alertShownForEpisode = true
            CarLog.i("[aa] arrival alert shown reason=return")
            alertUp = true
            // Not gated on departure either. The caller owns when the frontmost edge is reported.
            showAlert()
        }
    }

    /**
     * The trip is being ended. Disarm the dwell, tear the cue down, and
     * hold the ending state until the end fails or departure clears it.
     */
    fun onEnding() {
        surface = CarArrivalSurface.ENDING
        cancelDwell()
        takeDownAlert("ending")
    }

    /** The trip end failed — revert to the fallback surface. No-op
     *  outside the ending state (a late failure must not clobber fresher
     *  truth). */
    fun onEndFailed() {
        if (surface == CarArrivalSurface.ENDING) {
            surface = CarArrivalSurface.FALLBACK
        }
    }

    /** Full re-arm, e.g. on disconnect. */
    fun reset() {
        takeDownAlert("reset")
        cancelDwell()
        surface = CarArrivalSurface.NONE
        firedForTripId = null
        alertShownForEpisode = false
        tripId = null
    }

    // -------------------------------------------------------------
    // Presentation — the modal-vs-toast fork.
    // -------------------------------------------------------------

    private fun present(frontmost: Boolean) {
        if (frontmost) {
            surface = CarArrivalSurface.MODAL
            alertShownForEpisode = true
            CarLog.i("[aa] arrival alert shown reason=arrived")
            alertUp = true
            showAlert()
        } else {
            // MAIN isn't on screen — deliver the toast, then catch the
            // "user came back" edge via onFrontmostChanged.
            surface = CarArrivalSurface.FALLBACK
            CarLog.i("[aa] arrival toast (not frontmost)")
            showToast()
        }
    }

    // -------------------------------------------------------------
    // Dwell effect.
    // -------------------------------------------------------------

    private fun apply(
        decision: CarArrivalDwellPolicy.Decision,
        tripId: String?,
    ) {
        when (decision) {
            CarArrivalDwellPolicy.Decision.ARM -> {
                // Cancelled before reposting, so at most one dwell is pending. An id change
                // restarts the full 30s window instead of keeping the old deadline.
                cancelDwell()
                armedForTripId = tripId
                CarLog.i(
                    "[aa] arrival dwell armed trip=$tripId " +
                        "windowMs=${CarArrivalDwellPolicy.WINDOW_MS}",
                )
                scheduler.postDelayed(dwell, CarArrivalDwellPolicy.WINDOW_MS)
            }
            CarArrivalDwellPolicy.Decision.HOLD,
            CarArrivalDwellPolicy.Decision.SUPPRESS,
            -> Unit // same trip re-push, or the one-shot spent
            CarArrivalDwellPolicy.Decision.CANCEL -> {
                // Act and log only when an arm is actually up — an idle
                // moving tick must not spam.
                if (armedForTripId != null) {
                    CarLog.i("[aa] arrival dwell cancelled trip=$armedForTripId")
                    cancelDwell()
                }
            }
        }
    }

    private fun takeDownAlert(reason: String) {
        // Idempotent: dismissAlert runs only while the modal is marked up.
        if (!alertUp) return
        alertUp = false
        CarLog.i("[aa] arrival alert dismissed reason=$reason")
        dismissAlert()
    }

    private fun cancelDwell() {
        // The id is cleared first, so a run that can no longer be removed hits the null check in
        // onDwellElapsed and does nothing.
        armedForTripId = null
        scheduler.remove(dwell)
    }

    private fun onDwellElapsed() {
        val id = armedForTripId ?: return // stale fire raced a disarm
        // Moving the id from armed to fired makes later ticks for the same trip return SUPPRESS
        // while still arrived, so autoEnd fires at most once per arrival.
        armedForTripId = null
        firedForTripId = id
        CarLog.i("[aa] arrival dwell fired trip=$id -> endTrip")
        // ENDING makes the surface non-resting, so following ticks decide CANCEL, which is a no-op
        // with nothing armed.
        surface = CarArrivalSurface.ENDING
        autoEnd(id)
    }
}
