/*
 * Pairs a north and an east component as one immutable value.
 */
package com.velvenix.liveev.navmap

data class NavNorthEastMeters(
    val north: Double,
    val east: Double,
)
