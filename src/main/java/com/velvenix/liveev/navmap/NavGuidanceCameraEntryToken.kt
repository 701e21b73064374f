/*
 * step accepts only a token equal to the active one whose surface still matches.
 */
package com.velvenix.liveev.navmap

internal data class NavGuidanceCameraEntryToken(
    val generation: Long,
    val surfaceGeneration: Long,
)
