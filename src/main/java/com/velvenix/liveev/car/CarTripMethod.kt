/*
 * Lists the trip operations, each with a camelCase wire string; renaming an entry keeps its wire
 * value, but editing the string changes it.
 */
package com.velvenix.liveev.car

/** Trip methods with their wire names. */
enum class CarTripMethod(val wire: String) {
    OPEN_SESSION("openSession"),
    SEARCH_DESTINATIONS("searchDestinations"),
    PLAN_TRIP("planTrip"),
    CHARGING_PLAN("chargingPlan"),
    TOGGLE_CHARGING_STOP("toggleChargingStop"),
    START_TRIP("startTrip"),
    RECOVER_ACTIVE_TRIP("recoverActiveTrip"),
    CONTINUE_PAST_STOP("continuePastStop"),
    END_TRIP("endTrip"),
    DETACH_SESSION("detachSession"),
}
