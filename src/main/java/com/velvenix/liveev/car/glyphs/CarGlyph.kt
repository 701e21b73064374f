package com.velvenix.liveev.car.glyphs

/**
 * Parsed glyph definition made of `strokes` and `heads`.
 */
data class CarGlyph(
    val id: String,
    val tile: String,
    val strokes: List<CarGlyphStroke>,
    val heads: List<CarGlyphHead>,
)
