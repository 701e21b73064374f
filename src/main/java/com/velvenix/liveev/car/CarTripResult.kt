/*
 * Pairs the effects to run with a screen transition. NONE has no effects and no transition.
 */
package com.velvenix.liveev.car

data class CarTripResult(
    val effects: List<CarTripEffect> = emptyList(),
    val screen: CarScreenTransition = CarScreenTransition.NONE,
) {
    companion object {
        val NONE = CarTripResult()
    }
}
