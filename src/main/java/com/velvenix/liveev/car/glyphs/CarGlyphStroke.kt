/*
 * Pairs a stroke's segment list with an alpha and an optional gradient.
 */
package com.velvenix.liveev.car.glyphs

data class CarGlyphStroke(
    val segments: List<CarGlyphSeg>,
    val alpha: Double,
    val gradient: CarGlyphGradient?,
)
