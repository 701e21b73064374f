package com.velvenix.liveev.trip

/** Result of the cold-launch active-trip reset; [wire] is the value's serialized name. */
enum class ActiveTripColdLaunchResetOutcome(val wire: String) {
    /**
     * Serialized names: editing a string changes the output, renaming a constant does not.
     */
    DISCARDED("discarded"),
    ALREADY_HOME("alreadyHome"),
    UNAVAILABLE("unavailable"),
    FAILED("failed"),
}
