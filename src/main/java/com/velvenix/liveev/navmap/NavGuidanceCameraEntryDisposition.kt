/*
 * Enum of the dispositions a guidance camera entry can report.
 */
package com.velvenix.liveev.navmap

internal enum class NavGuidanceCameraEntryDisposition {
    TRANSITIONING,
    COMPLETED,
    STALE,
    INVALID,
}
