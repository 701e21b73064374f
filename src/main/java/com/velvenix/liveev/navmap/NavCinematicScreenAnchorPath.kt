package com.velvenix.liveev.navmap

data class NavCinematicScreenAnchorPath(
    val source: NavCinematicScreenPoint,
    val target: NavCinematicScreenPoint,
    val safeViewport: NavCinematicSafeViewport
) {
    /** Both endpoints must lie inside the safe viewport. */
    val isValid: Boolean
        get() = safeViewport.contains(source) && safeViewport.contains(target)

    /** Invariant: A rejected anchor emits the safe target and performs no interpolation. */
    fun point(progress: Double): NavCinematicScreenPoint {
        if (!isValid) return target
        // NaN or infinite progress jumps to the end. Other values are clamped to 0..1.
        val clamped = progress.takeIf { it in -Double.MAX_VALUE..Double.MAX_VALUE }?.coerceIn(0.0, 1.0) ?: 1.0
        // Smoothstep easing
        val eased = clamped * clamped * (3.0 - 2.0 * clamped)
        // Progress 0.25 eases to 0.0625 * 2.5 = 0.15625, so the point is about 15.6% of the way to
        // the target.
        return NavCinematicScreenPoint(
            x = source.x + (target.x - source.x) * eased,
            y = source.y + (target.y - source.y) * eased
        )
    }
}
