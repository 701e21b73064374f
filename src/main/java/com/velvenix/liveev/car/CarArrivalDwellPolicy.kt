package com.velvenix.liveev.car

/**
 * Arrival latch → 30s dwell → auto-end.
 *
 * Pure decision table, no Android: the caller arms or cancels its own
 * timer from the decision. The modal/toast presentation and the
 * surface swap live in [com.velvenix.liveev.car.CarArrivalController].
 */
object CarArrivalDwellPolicy {
    /** Milliseconds before the auto-end fires after arrival. */
    const val WINDOW_MS: Long = 30_000L

    data class Input(
        /** The arrived latch; false means departed. */
        val arrived: Boolean,
        /** The session's in-progress trip (null = no trip). */
        val tripId: String?,
        /** A trip end is in flight — no arm behind it. */
        val terminationInFlight: Boolean,
        /** The arrival cue is resting on the car screen (the modal, or
         *  the toast that took its place). The caller folds both
         *  presentations into this one flag. */
        val arrivalSurfaceResting: Boolean,
        /** The armed trip id, if any. */
        val armedForTripId: String?,
        /** Trip the one-shot already fired for. */
        val firedForTripId: String?,
    )

    enum class Decision {
        /** (Re)arm the dwell for tripId — fresh arrival, or the armed
         *  id changed mid-dwell (reset, never chain). */
        ARM,

        /** Leave the running timer alone (same-id re-push while still
         *  arrived). */
        HOLD,

        /** Stop any armed timer: not arrived, no trip, a termination in
         *  flight, or the surface not resting. */
        CANCEL,

        /** Nothing to arm: this trip's one-shot already fired. */
        SUPPRESS,
    }

    fun decide(input: Input): Decision =
        if (input.arrived && input.tripId != null && !input.terminationInFlight && input.arrivalSurfaceResting) {
            val armed = input.armedForTripId
            when {
                armed == null ->
                    if (input.firedForTripId == input.tripId) {
                        Decision.SUPPRESS
                    } else {
                        Decision.ARM
                    }
                // HOLD keeps the original deadline, so repeated ticks while arrived never push the
                // 30s window out.
                armed == input.tripId -> Decision.HOLD
                else -> Decision.ARM
            }
        } else {
            // Also reached while a termination is in flight or the surface is ENDING or NONE.
            Decision.CANCEL
        }

    /** The fired latch clears once the arrival drops. */
    fun clearsFiredLatch(arrived: Boolean): Boolean = !arrived
}
