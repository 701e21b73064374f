package com.velvenix.liveev.car

/** Shipped rows always; rig rows on debuggable builds only. Callers may take only the head of the list. */
internal object CarSettingsRows {
    /**
     * Non-debuggable builds keep declaration order without rig rows. Debuggable builds show the
     * rig rows before ABOUT.
     */
    fun rows(debuggable: Boolean): List<CarSettingsRow> =
        if (debuggable) {
            // All rows with ABOUT moved to the end, after the rig rows.
            (CarSettingsRow.values().filterNot { it == CarSettingsRow.ABOUT } + CarSettingsRow.ABOUT)
        } else {
            CarSettingsRow.values().filterNot { it.rig }
        }

    /** Whether ApplicationInfo.FLAG_DEBUGGABLE (0x2) is set in the given application flags. */
    fun debuggable(applicationFlags: Int): Boolean =
        (applicationFlags and 2) != 0
}
