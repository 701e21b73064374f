package com.velvenix.liveev.car

/** One pointer's id and position. */
data class CarTouchPointer(
    val id: Int,
    val x: Float,
    val y: Float,
)
