package com.velvenix.liveev.navmap

/** Effect of one guidance camera entry command. */
internal enum class NavGuidanceCameraEntryCommandDisposition {
    /**
     * Any exhaustive `when` over this enum must handle new constants.
     */
    ARMED,
    IDEMPOTENT,
    IGNORED,
    RESUMED_WITHOUT_TRANSITION,
    REJECTED,
}
