package com.velvenix.liveev.navmap

/**
 * Validates an anchor path together with the viewport size: the path must be valid, the viewport
 * dimensions finite and positive, and a fixed-puck camera padding must exist for both the start
 * and the end point of the path.
 */
data class NavCinematicViewportPlan(
    val path: NavCinematicScreenAnchorPath,
    val viewportWidthPx: Double,
    val viewportHeightPx: Double
) {
    /**
     * Progress 0.0 and 1.0 ease to 0 and 1, so the padding is checked at the source and target
     * points. The range checks reject NaN and infinite sizes before the positivity tests.
     */
    val isValid: Boolean
        get() = path.isValid &&
            viewportWidthPx in -Double.MAX_VALUE..Double.MAX_VALUE &&
            viewportHeightPx in -Double.MAX_VALUE..Double.MAX_VALUE &&
            viewportWidthPx > 0.0 &&
            viewportHeightPx > 0.0 &&
            navFixedPuckCameraPaddingPx(
                path.point(0.0).x,
                path.point(0.0).y,
                viewportWidthPx,
                viewportHeightPx
            ) != null &&
            navFixedPuckCameraPaddingPx(
                path.point(1.0).x,
                path.point(1.0).y,
                viewportWidthPx,
                viewportHeightPx
            ) != null
}
