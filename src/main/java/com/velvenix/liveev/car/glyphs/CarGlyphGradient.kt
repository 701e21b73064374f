package com.velvenix.liveev.car.glyphs

/** Gradient from (`x0`, `y0`) at `alpha0` to (`x1`, `y1`) at `alpha1`. */
data class CarGlyphGradient(
    val x0: Double, val y0: Double, val alpha0: Double,
    val x1: Double, val y1: Double, val alpha1: Double,
)
