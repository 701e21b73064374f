/*
 * Holds a maneuver type plus optional roundabout exit number and angle.
 */
package com.velvenix.liveev.car

data class CarManeuverSpec(
    val type: Int,
    val roundaboutExitNumber: Int?,
    val roundaboutExitAngle: Int? = null,
)
