/*
 * Segment kinds form a sealed set, so a when over them can be exhaustive without an else branch.
 */
package com.velvenix.liveev.car.glyphs

/** A single path segment of a glyph stroke. */
sealed class CarGlyphSeg {
    data class M(val x: Double, val y: Double) : CarGlyphSeg()
    data class L(val x: Double, val y: Double) : CarGlyphSeg()
    data class Q(val cx: Double, val cy: Double, val x: Double, val y: Double) : CarGlyphSeg()
    data class A(val cx: Double, val cy: Double, val radius: Double, val startDegrees: Double, val sweepDegrees: Double) : CarGlyphSeg()
    /**
     * Z has no fields, so one shared object serves every use.
     */
    object Z : CarGlyphSeg()
}
