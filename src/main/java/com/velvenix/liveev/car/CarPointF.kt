package com.velvenix.liveev.car

/** A point in surface pixels. */
data class CarPointF(
    val x: Float,
    val y: Float,
)
