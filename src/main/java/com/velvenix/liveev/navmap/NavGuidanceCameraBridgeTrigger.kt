package com.velvenix.liveev.navmap

/** Cause that starts a cinematic camera bridge. */
internal enum class NavGuidanceCameraBridgeTrigger {
    /**
     * Any exhaustive `when` over this enum must handle new constants.
     */
    OVERVIEW_TAKEOVER,
    RECENTER,
    FOREGROUND_RESUME,
}
