package com.velvenix.liveev.trip

/** Why guidance was or is held. */
enum class NavigationTripGuidanceHoldReason(val wire: String) {
    /** CarPlay's first exit press. */
    CAR_PLAY_EXIT_PRESS_1("carPlayExitPress1"),

    /** A hold requested from the phone. */
    PHONE_HOLD("phoneHold");

    companion object {
        /**
         * Returns null for a null or unknown wire value; matching is exact and case-sensitive.
         */
        fun fromWire(raw: String?): NavigationTripGuidanceHoldReason? =
            values().firstOrNull { it.wire == raw }
    }
}
