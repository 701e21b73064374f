package com.velvenix.liveev.car

/** Settings rows: shipped rows plus rig rows that are shown on debuggable builds only. */
internal enum class CarSettingsRow(val rig: Boolean) {
    // Shipped (always shown)
    VOICE_GUIDANCE(rig = false),
    MAP_APPEARANCE(rig = false),
    /**
     * ABOUT ends the shipped list; debuggable builds move it after the rig rows.
     */
    ABOUT(rig = false),

    // Rig rows (debuggable builds only)
    TEST_DRIVE_DETOUR(rig = true),
    RIG_NAV_INTENT(rig = true),
    RIG_NAV_INTENT_DELAYED(rig = true),
    RIG_NAV_QUERY_DELAYED(rig = true),
}
