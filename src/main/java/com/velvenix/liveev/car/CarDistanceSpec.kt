/*
 * Holds a distance value together with an integer unit code.
 */
package com.velvenix.liveev.car

internal data class CarDistanceSpec(val value: Double, val unit: Int)
