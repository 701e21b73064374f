/*
 * Closed set of effects a car trip can emit. Data variants carry the ids, plan, destination or
 * reason a handler needs, and object variants are payload-free singletons.
 */
package com.velvenix.liveev.car

/** Side effects of a car trip. */
sealed class CarTripEffect {
    data class Plan(val serial: Int, val destination: CarDestination) : CarTripEffect()
    data class Notice(val reason: String) : CarTripEffect()
    data class Resume(val tripId: String) : CarTripEffect()
    data class Start(val plan: CarPlan, val routeChoiceId: String) : CarTripEffect()
    data class Hold(val tripId: String) : CarTripEffect()
    data class End(val tripId: String, val reason: String) : CarTripEffect()
    object NavigationStarted : CarTripEffect()
    object NavigationEnded : CarTripEffect()
    object SilenceVoice : CarTripEffect()
    object ClearRoute : CarTripEffect()
}
