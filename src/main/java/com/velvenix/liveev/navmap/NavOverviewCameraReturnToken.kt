/*
 * Identifies one armed return; step accepts only an exactly equal token.
 */
package com.velvenix.liveev.navmap

internal data class NavOverviewCameraReturnToken(
    val guidanceGeneration: Long,
    val returnGeneration: Long,
    val surfaceGeneration: Long,
    val serial: Long,
)
