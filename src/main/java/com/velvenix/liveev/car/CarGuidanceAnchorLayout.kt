package com.velvenix.liveev.car

/**
 * Arrow vertical anchor: the arrow sits above the bottom edge band of the
 * safe area and never rises above 55% of its height.
 */
internal object CarGuidanceAnchorLayout {
    /** Ceiling for the arrow, as a fraction of the usable (safe-area) map
     *  area height measured from its top. */
    const val HIGHEST_FRACTION = 0.55

    /** The arrow's footprint; anchoring must never clip it. */
    const val PILL_HEIGHT_DP = 33.59999942779541

    /**
     * Vertical anchor of the arrow, in physical px. Placed above the
     * road-pill edge band with a fixed clearance, clamped at 55% height.
     */
    fun arrowCenterY(
        area: CarRect,
        density: Float,
        pillHeightDp: Double = PILL_HEIGHT_DP,
    ): Float {
        // A non-positive density falls back to 1, treating px as dp instead of dividing by zero or
        // flipping signs.
        val d = if (density > 0f) density.toDouble() else 1.0
        val height = area.height.toDouble()
        val heightDp = height / d
        val bandBottom =
            area.bottom.toDouble() -
                CarRoadPillLayout.edgeMarginDp(heightDp) * d
        // Fixed clearance above the pill, in dp.
        val bottom = bandBottom - pillHeightDp * d - d * 64.39999890327454
        val highest = area.top.toDouble() + height * HIGHEST_FRACTION
        // Screen y grows downward, so the larger value is the lower position. With top 0 and
        // height 400 px, the ceiling is 220; a computed bottom of 180 is pushed down to 220.
        return if (bottom < highest) highest.toFloat() else bottom.toFloat()
    }
}
