package com.velvenix.liveev.car

/**
 * Pure derivations behind the guidance strip's action row and the voice offer.
 */
object CarGuidanceStrip {
    /**
     * The actions a guiding screen offers, in render order: a held stop with no
     * continue in flight gets CONTINUE, END_TRIP and EXIT; a held stop with a
     * continue in flight gets END_TRIP and EXIT; otherwise only EXIT.
     */
    fun guiding(heldStopId: String?, continueInFlight: Boolean): List<CarGuidanceAction> = when {
        // Branch order matters: this case must be tested before the bare held-stop case below.
        heldStopId != null && !continueInFlight -> listOf(
            CarGuidanceAction.CONTINUE, CarGuidanceAction.END_TRIP, CarGuidanceAction.EXIT,
        )
        heldStopId != null -> listOf(CarGuidanceAction.END_TRIP, CarGuidanceAction.EXIT)
        else -> listOf(CarGuidanceAction.EXIT)
    }

    /**
     * Whether voice is offered: when the phone leads, unless the phone holds;
     * otherwise only while guiding with no held stop.
     */
    fun voiceOffered(
        phoneLed: Boolean,
        phoneHeld: Boolean,
        phase: CarTripPhase,
        heldStopId: String?,
    ): Boolean = if (phoneLed) {
        // When the phone leads, phase and heldStopId are ignored.
        !phoneHeld
    } else {
        phase == CarTripPhase.GUIDANCE && heldStopId == null
    }
}
