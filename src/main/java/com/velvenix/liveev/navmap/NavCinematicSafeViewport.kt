package com.velvenix.liveev.navmap

/**
 * The edge checks use the range -MAX_VALUE..MAX_VALUE, which rejects NaN and both infinities. A
 * zero-width or zero-height rectangle still passes.
 */
data class NavCinematicSafeViewport(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double
) {
    /** True when every edge is finite and the rectangle is not inverted. */
    internal val isFiniteAndNonEmpty: Boolean
        get() = listOf(left, top, right, bottom).all { it in -Double.MAX_VALUE..Double.MAX_VALUE } &&
            right >= left &&
            bottom >= top

    /** Invariant: Containment is closed over safe-viewport edges. */
    internal fun contains(point: NavCinematicScreenPoint): Boolean =
        isFiniteAndNonEmpty &&
            point.isFinite &&
            point.x in left..right &&
            point.y in top..bottom
}
