package com.velvenix.liveev.car

/**
 * The arrow art ready to project.
 *
 * [png] is the raw PNG bytes.
 */
class CarArrowImage(
    val png: ByteArray,
    /**
     * The rows below the bottommost ink row as a fraction of the canvas
     * height. Scale-independent.
     */
    val bottomInsetFraction: Double,
) {
    /** Bottom inset in dp: fraction × drawn size
     *  ([CarArrowArt.DRAWN_SIZE_DP]). */
    val bottomInsetDp: Double get() = bottomInsetFraction * CarArrowArt.DRAWN_SIZE_DP
}
