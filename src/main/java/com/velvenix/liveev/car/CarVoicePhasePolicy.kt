package com.velvenix.liveev.car

/**
 * The phase gate for car voice. Browse earcons must never fire over guidance.
 */
object CarVoicePhasePolicy {
    /** Guidance + arming speech is allowed only while a trip is starting or in guidance. */
    fun speechAllowed(phase: CarTripPhase): Boolean =
        phase == CarTripPhase.STARTING || phase == CarTripPhase.GUIDANCE

    /** Browse ambience only outside the trip timeline: plain browse, or the preview stack. */
    fun browseEarconAllowed(phase: CarTripPhase): Boolean =
        when (phase) {
            // Explicit allow-list: any phase not named here, including new ones, falls to false,
            // keeping earcons off guidance.
            CarTripPhase.BROWSE,
            CarTripPhase.PREVIEW_LOADING,
            CarTripPhase.PREVIEW,
            CarTripPhase.PREVIEW_FAILED -> true
            else -> false
        }
}
