/*
 * Holds a chosen marker id together with a distance and an integer index.
 */
package com.velvenix.liveev.navmap

data class NavMarkerTapChoice(val id: String, val distance: Double, val index: Int)
