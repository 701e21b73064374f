package com.velvenix.liveev.car

/**
 * Proportional sizing + placement of the floating road pill. Every dimension is a base
 * dp/sp value multiplied by [SCALE].
 */
object CarRoadPillLayout {
    /**
     * This is 1.4f widened to Double, so every dimension carries its rounding; TEXT_SP is about
     * 18.2.
     */
    const val SCALE = 1.399999976158142

    const val TEXT_SP = 13.0 * SCALE
    // Legibility floor, used by the ellipsis regime.
    const val MIN_TEXT_SP = 10.0 * SCALE

    const val GAP_DP = 1.0 * SCALE              // arrow↔text
    const val ARROW_HALF_DP = 45.0 * SCALE
    const val TEXT_INSET_DP = 12.0 * SCALE      // left/right
    const val VERTICAL_PAD_DP = 8.0 * SCALE     // top/bottom
    const val CORNER_DP = 14.0 * SCALE
    const val TEXT_CAP_DP = 300.0 * SCALE
    const val SHADOW_RADIUS_DP = 6.0 * SCALE

    /** How the text fits: at full size, scaled down to the cap, or at the floor size with ellipsis. */
    enum class Regime { FULL, SCALED, ELLIPSIS }

    data class Placement(
        val frame: CarRectF,
        val textPx: Float,
        val regime: Regime,
        val textBoxPx: Float,
    )

    /**
     * At least 6 dp, otherwise 4% of the area height: a 300 dp tall area gives 12 dp.
     */
    fun edgeMarginDp(areaHeightDp: Double): Double = maxOf(6.0, areaHeightDp * 0.04)

    /**
     * Place the pill below the arrow; null when the area, density or text width is unusable or
     * the arrow center lies outside the area.
     */
    fun place(
        area: CarRect?,
        density: Float,
        intrinsicWidthPx: Float,
        lineHeightPx: Float,
        arrowBottomInsetDp: Double = 0.0,
        arrowCenterPx: CarPointF? = null,
        bubbleShown: Boolean = false,
        rtl: Boolean = false,
    ): Placement? {
        if (area == null || area.isEmpty || intrinsicWidthPx <= 0f || density <= 0f) return null
        if (arrowCenterPx != null && !area.contains(arrowCenterPx)) return null
        val dp = density.toDouble()
        val edgeMarginPx = (edgeMarginDp(area.height / dp) * dp).toFloat()
        val textInsetPx = (TEXT_INSET_DP * dp).toFloat()
        val requiredHeightPx = lineHeightPx + (VERTICAL_PAD_DP * dp).toFloat()
        val centerX = arrowCenterPx?.x ?: area.exactCenterX
        val middleY = arrowCenterPx?.y ?: CarGuidanceAnchorLayout.arrowCenterY(area, density)
        /**
         * Non-finite or out-of-range insets fall back to 0, so the pill's offset below the arrow
         * center is always at least GAP_DP.
         */
        val middleInsetDp = arrowBottomInsetDp.takeIf { it.isFinite() && it in 0.0..ARROW_HALF_DP } ?: 0.0
        // Just below the arrow box, clamped inside the area's edge margins.
        val top = maxOf(
            minOf(
                middleY + ((ARROW_HALF_DP - middleInsetDp + GAP_DP) * dp).toFloat(),
                area.bottom - requiredHeightPx - edgeMarginPx,
            ),
            area.top + edgeMarginPx,
        )

        // Widen the margin on the bubble's side when the pill's rows overlap the bubble or its sign.
        var leftMarginPx = edgeMarginPx
        var rightMarginPx = edgeMarginPx
        if (bubbleShown) {
            val bubble = CarOverlayLayout.bubble(area, density, rtl)
            if (bubble != null) {
                val sign = CarOverlayLayout.sign(bubble, density, rtl)
                val occupiedTop = minOf(bubble.top, sign.top)
                if (top < bubble.bottom && top + requiredHeightPx > occupiedTop) {
                    val clearancePx = (4.0 * dp).toFloat()
                    if (rtl) {
                        rightMarginPx = maxOf(edgeMarginPx, area.right - minOf(bubble.left, sign.left) + clearancePx)
                    } else {
                        leftMarginPx = maxOf(edgeMarginPx, maxOf(bubble.right, sign.right) - area.left + clearancePx)
                    }
                }
            }
        }

        /**
         * The larger margin applies to both sides, keeping the text cap symmetric even when only
         * one side is widened.
         */
        val sideMarginPx = maxOf(leftMarginPx, rightMarginPx)
        val insetsPx = textInsetPx * 2f
        /**
         * Clamped at 0: a too-narrow area gives a zero cap, which always lands in ELLIPSIS.
         */
        val textCapPx = minOf((TEXT_CAP_DP * dp).toFloat(), maxOf(0f, area.width - sideMarginPx * 2f - insetsPx))
        val textSizePx = (TEXT_SP * dp).toFloat()
        val (textPx, regime, textBoxPx) = when {
            // Example at density 2 with an 840 px cap: a 1000 px text scales to about 36.4 * 0.84
            // ≈ 30.6 px (SCALED), since 769 px fits the cap.
            intrinsicWidthPx <= textCapPx -> Triple(textSizePx, Regime.FULL, intrinsicWidthPx)
            // 0.7692308 ≈ MIN_TEXT_SP / TEXT_SP: scaling stays above the legibility floor.
            0.7692308f * intrinsicWidthPx <= textCapPx ->
                Triple(textSizePx * textCapPx / intrinsicWidthPx, Regime.SCALED, textCapPx)
            else -> Triple((dp * MIN_TEXT_SP).toFloat(), Regime.ELLIPSIS, textCapPx)
        }
        /**
         * Pill width is the text box plus both text insets.
         */
        val widthPx = insetsPx + textBoxPx
        /**
         * Centered on the arrow, then clamped to the margins; when it cannot fit, the right bound
         * wins over the left.
         */
        val left = minOf(
            maxOf(centerX - widthPx / 2f, area.left + leftMarginPx),
            area.right - widthPx - rightMarginPx,
        )
        /**
         * CarRectF takes right and bottom, so width and height are added to left and top.
         */
        return Placement(CarRectF(left, top, widthPx + left, requiredHeightPx + top), textPx, regime, textBoxPx)
    }
}
