package com.velvenix.liveev.navmap

/** Marker considered for a tap, with its x/y position. */
data class NavMarkerTapCandidate(val id: String, val x: Double, val y: Double)
