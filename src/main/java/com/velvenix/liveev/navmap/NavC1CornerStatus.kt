package com.velvenix.liveev.navmap

/** Why a knot did or did not receive a rounded shape. */
enum class NavC1CornerStatus {
    /**
     * Declaration order fixes the ordinals, so reordering changes any ordinal-based use.
     */
    APPLIED,
    OUTSIDE_WINDOW,
    NOT_NEEDED,
    INVALID_INPUT,
    EXCESSIVE_SPEED,
    REVERSAL,
    ACCELERATION_INFEASIBLE,
}
