package com.velvenix.liveev.car

/** Pixel-space rect used by the guidance-anchor placement model. */
data class CarRectF(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Width and height go negative if right or bottom precede left or top.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
}
