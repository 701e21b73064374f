package com.velvenix.liveev.car.glyphs

/** Head position and its rotation in degrees. */
data class CarGlyphHead(
    val x: Double,
    val y: Double,
    val rotationDegrees: Double,
)
