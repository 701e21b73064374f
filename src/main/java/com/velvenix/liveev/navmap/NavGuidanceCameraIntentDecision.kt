/*
 * Lists the four possible outcomes of deciding on a camera intent.
 */
package com.velvenix.liveev.navmap

internal enum class NavGuidanceCameraIntentDecision {
    APPLY,
    IDEMPOTENT,
    ALREADY_COMPLETED,
    REJECT,
}
