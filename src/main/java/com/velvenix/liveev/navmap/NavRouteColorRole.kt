package com.velvenix.liveev.navmap

/** Color roles for route line segments. */
internal enum class NavRouteColorRole {
    /**
     * These roles serve as gradient stop colors and as a gradient's base role.
     */
    TRAVELED,
    REMAINING,
    SLOW,
    HEAVY,
}
