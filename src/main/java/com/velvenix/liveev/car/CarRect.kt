package com.velvenix.liveev.car

/**
 * Integer pixel-space rect of the car surface (the host's visible and stable areas), with
 * android.graphics.Rect's rules: right and bottom are exclusive, and a rect whose right or
 * bottom does not pass its left or top is empty.
 */
data class CarRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
    val isEmpty: Boolean get() = left >= right || top >= bottom
    val exactCenterX: Float get() = (left + right) * 0.5f
    val exactCenterY: Float get() = (top + bottom) * 0.5f

    /** True when the point lies inside: left and top inclusive, right and bottom exclusive. */
    fun contains(point: CarPointF): Boolean =
        !isEmpty && point.x >= left && point.x < right && point.y >= top && point.y < bottom

    /** True when this rect is not empty and holds all of [other]. */
    fun contains(other: CarRect): Boolean =
        !isEmpty && left <= other.left && top <= other.top && right >= other.right && bottom >= other.bottom

    /** This rect cut to a surface of [width] by [height] px at the origin; null when nothing is left. */
    fun clippedTo(width: Int, height: Int): CarRect? =
        CarRect(maxOf(left, 0), maxOf(top, 0), minOf(right, width), minOf(bottom, height))
            .takeUnless { it.isEmpty }
}
