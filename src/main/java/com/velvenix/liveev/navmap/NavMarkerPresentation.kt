/*
 * Marker scale, opacity and badge, defaulting to 1.0, 1.0 and "none".
 */
package com.velvenix.liveev.navmap

internal data class NavMarkerPresentation(
    val scale: Double = 1.0,
    val opacity: Double = 1.0,
    val badge: String = "none",
)
