package com.velvenix.liveev.navmap

/** Which authority the hub wants the car rendering. */
enum class NavCarMirrorRole {
    /** The car mirrors the browse surface. */
    BROWSE,

    /** The car mirrors phone navigation. */
    PHONE_NAV,
}
