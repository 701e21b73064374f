package com.velvenix.liveev.navmap

/** A point on the map view, in pixels from its top-left corner. */
data class NavCinematicScreenPoint(
    val x: Double,
    val y: Double,
) {
    val isFinite: Boolean
        get() = x.isFinite() && y.isFinite()
}
