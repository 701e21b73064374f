/*
 * Computes where the camera banner sits inside a car screen area and how its zones are laid out,
 * in physical pixels (dp constants multiplied by density). Both frame and refusal run the same
 * private place routine and each returns one half of its result. The placed frame then feeds
 * cornerPx and metrics. Placement and the compact metrics share compactGlyphPx and
 * compactMinWidthPx, so they agree on the narrowest width at which the banner can still be read.
 */
package com.velvenix.liveev.car

/**
 * Places and measures the camera banner in physical pixels.
 */
object CarCameraBannerLayout {
    /**
     * The glyph takes the height left after a vertical inset on each side, is never negative, and
     * is capped at COMPACT_GLYPH_MAX_DP. At dp 2 and height 92 this gives min(92-40, 52) = 52.
     */
    fun compactGlyphPx(heightPx: Double, dp: Double): Double =
        minOf(
            maxOf(0.0, heightPx - CarCameraBannerLayout.INSET_DP * dp * 2),
            CarCameraBannerLayout.COMPACT_GLYPH_MAX_DP * dp,
        )

    /** Smallest compact reading: glyph + min count + 3 insets. */
    fun compactMinWidthPx(heightPx: Double, dp: Double): Double {
        val insetPx = CarCameraBannerLayout.COMPACT_INSET_DP * dp
        // At dp 2 and height 92: 52 + 140 + 36 = 228 px.
        return compactGlyphPx(heightPx, dp) + CarCameraBannerLayout.COUNT_MIN_WIDTH_DP * dp + insetPx * 3
    }

    /**
     * Banner frame in physical pixels, or `null` when the banner does not fit.
     */
    fun frame(area: CarRect?, density: Float): CarRectF? =
        place(area, density).frame

    /** Reason the banner yielded, or null when it fit. */
    fun refusal(area: CarRect?, density: Float): String? =
        place(area, density).refusal

    /**
     * Checks run in this order: a missing or empty area or a non-positive density gives "area",
     * then the width test gives "narrow", then overlap with the guidance arrow gives "arrow".
     */
    private fun place(area: CarRect?, density: Float): Placement {
        if (area == null || area.isEmpty || density <= 0f) return Placement(null, "area")
        val d = density.toDouble()
        val margin = CarCameraBannerLayout.INSET_DP * d
        // The height is a fraction of the area's height, clamped between the MIN and MAX dp
        // heights. For an area 400×600 at dp 2 this is min(max(96, 92), 144) = 96.
        val height = minOf(
            maxOf(area.height * CarCameraBannerLayout.HEIGHT_FRACTION, CarCameraBannerLayout.MIN_HEIGHT_DP * d),
            CarCameraBannerLayout.MAX_HEIGHT_DP * d,
        )
        // The width is the area's width minus a margin on each side, floored at 0. The same area
        // gives 360.
        val width = maxOf(area.width - margin * 2, 0.0)
        // Yields only when even the compact reading cannot fit; the full banner
        // needs MIN_WIDTH_DP, below that the compact form is used.
        val minWidthPx = minOf(CarCameraBannerLayout.MIN_WIDTH_DP * d, compactMinWidthPx(height, d))
        // 360 is not below min(352, 228) = 228, so that example fits.
        if (width < minWidthPx) return Placement(null, "narrow")

        // The banner is centered horizontally and inset from the top. The example gives (20, 20,
        // 380, 116).
        val rect = CarRectF(
            (area.left.toDouble() + (area.width.toDouble() - width) / 2).toFloat(),
            (area.top.toDouble() + margin).toFloat(),
            (area.left.toDouble() + (area.width.toDouble() - width) / 2 + width).toFloat(),
            (area.top.toDouble() + margin + height).toFloat(),
        )
        // The arrow's top is taken as a fixed dp distance above its center from
        // CarGuidanceAnchorLayout.
        val arrowTop = CarGuidanceAnchorLayout.arrowCenterY(area, density) -
            (d * 62.999998927116394).toFloat()
        // The banner yields rather than overlap the arrow.
        if (rect.bottom > arrowTop) return Placement(null, "arrow")
        return Placement(rect, null)
    }

    /** Corner radius follows content, capped at [CORNER_MAX_DP]. */
    fun cornerPx(frame: CarRectF, density: Float): Float =
        minOf(
            (CarCameraBannerLayout.CORNER_MAX_DP * density).toFloat(),
            frame.height / 3f,
        )

    /**
     * Zone frames and text sizes for the banner. Bands from
     * [CarCameraBannerLayout.WIDE_BAND_MIN_WIDTH_DP] up show the glyph and limit
     * zones; below [CarCameraBannerLayout.MIN_WIDTH_DP] the compact variant shows
     * only the glyph and the count. RTL mirrors the columns.
     */
    fun metrics(
        frame: CarRectF,
        density: Float,
        hasLimitText: Boolean,
        hasGlyph: Boolean,
        rtl: Boolean,
    ): Metrics {
        // A density of 0 or below falls back to 1 here, instead of failing as place does.
        val d = if (density > 0f) density.toDouble() else 1.0
        val width = frame.width
        val height = frame.height
        // Compact branch: only the glyph and the count are laid out. The title and limit frames
        // are zero-size at the frame origin.
        if (width < (CarCameraBannerLayout.MIN_WIDTH_DP * d).toFloat()) {
            val glyphSize = if (hasGlyph) compactGlyphPx(height.toDouble(), d).toFloat() else 0f
            val inset = (CarCameraBannerLayout.COMPACT_INSET_DP * d).toFloat()
            // The count starts after the optional glyph and its inset, plus one more inset.
            val countLeft = (if (hasGlyph) glyphSize + inset else 0f) + inset
            val countWidth = maxOf(0f, width - countLeft - inset)
            // In RTL the count moves to the leading inset and the glyph moves to the right edge.
            val countX = if (rtl) inset else countLeft
            return Metrics(
                metricsAt(frame, if (rtl) width - inset - glyphSize else inset, (height - glyphSize) / 2f, glyphSize, glyphSize),
                metricsAt(frame, 0f, 0f, 0f, 0f),
                metricsAt(frame, 0f, 0f, 0f, 0f),
                metricsAt(frame, countX, 0f, countWidth, height),
                hasGlyph,
                false,
                // Text sizes ignore the band width; height still governs.
                minOf((CarCameraBannerLayout.TITLE_SP * d).toFloat(), height * 0.34f),
                minOf((CarCameraBannerLayout.LIMIT_SP * d).toFloat(), height * 0.24f),
                minOf((CarCameraBannerLayout.COUNT_SP * d).toFloat(), height * 0.46f),
                !rtl,
                showsTitle = false,
            )
        }
        val gapX = (CarCameraBannerLayout.GAP_DP * d).toFloat()
        // Glyph and limit need WIDE_BAND_MIN_WIDTH_DP. At dp 2 a 360 px frame is full but not wide
        // (below 480), so both are hidden.
        val wide = width >= (CarCameraBannerLayout.WIDE_BAND_MIN_WIDTH_DP * d).toFloat()
        val showLimit = hasLimitText && wide
        val showGlyph = hasGlyph && wide
        val barSize = if (showGlyph) maxOf(0f, height - 2 * gapX) else 0f
        // For the 360 px example: max(140, 115.2) = 140.
        val countWidth = maxOf(
            (CarCameraBannerLayout.COUNT_MIN_WIDTH_DP * d).toFloat(),
            (width * CarCameraBannerLayout.COUNT_WIDTH_FRACTION).toFloat(),
        )
        var titleLeft = (if (showGlyph) barSize + gapX else 0f) + gapX
        val countEdge = width - countWidth
        // Example: titleLeft 20, countEdge 220, so the title width is 220 - 20 - 40 = 160.
        val titleWidth = maxOf(0f, countEdge - titleLeft - 2 * gapX)
        // When a limit is shown, the title shifts up and shrinks so the limit line fits below it
        // at 55% of the height.
        val titleY = if (showLimit) 0.12f * height else 0f
        val titleHeight = if (showLimit) height * 0.55f else height
        // Mirrors the title span inside the frame so it keeps the same width.
        if (rtl) titleLeft = width - titleLeft - titleWidth
        val glyphX = if (rtl) width - gapX - barSize else gapX
        val countX = if (!rtl) countEdge - gapX else gapX
        return Metrics(
            metricsAt(frame, glyphX, (height - barSize) / 2f, barSize, barSize),
            metricsAt(frame, titleLeft, titleY, titleWidth, titleHeight),
            metricsAt(frame, titleLeft, height * 0.55f, titleWidth, 0.33f * height),
            metricsAt(frame, countX, 0f, countWidth, height),
            showGlyph,
            showLimit,
            minOf((CarCameraBannerLayout.TITLE_SP * d).toFloat(), height * 0.34f),
            minOf((CarCameraBannerLayout.LIMIT_SP * d).toFloat(), height * 0.24f),
            minOf((CarCameraBannerLayout.COUNT_SP * d).toFloat(), height * 0.46f),
            !rtl,
        )
    }

    /**
     * Converts offsets relative to the frame into absolute coordinates.
     */
    private fun metricsAt(frame: CarRectF, x: Float, y: Float, width: Float, height: Float) =
        CarRectF(frame.left + x, frame.top + y, frame.left + x + width, frame.top + y + height)

    data class Metrics(
        val glyphFrame: CarRectF,
        val titleFrame: CarRectF,
        val limitFrame: CarRectF,
        val countFrame: CarRectF,
        val showsGlyph: Boolean,
        val showsLimit: Boolean,
        val titleTextPx: Float,
        val limitTextPx: Float,
        val countTextPx: Float,
        val titleAlignedLeading: Boolean,
        val showsTitle: Boolean = true,
    )

    /**
     * Each return in place sets exactly one of frame or refusal.
     */
    private class Placement(
        val frame: CarRectF?,
        val refusal: String?,
    )

    const val BORDER_DP = 1.4
    const val TITLE_MIN_SCALE = 0.7
    const val INSET_DP = 10.0
    const val GAP_DP = 10.0
    const val HEIGHT_FRACTION = 0.16
    const val MIN_HEIGHT_DP = 46.0
    const val MAX_HEIGHT_DP = 72.0
    const val MIN_WIDTH_DP = 176.0
    // Compact (number-only) reading glyph size cap.
    const val COMPACT_GLYPH_MAX_DP = 26.0
    const val COMPACT_INSET_DP = 6.0
    const val WIDE_BAND_MIN_WIDTH_DP = 240.0
    const val COUNT_MIN_WIDTH_DP = 70.0
    const val COUNT_WIDTH_FRACTION = 0.32
    /**
     * Sizes in SP are multiplied by density in the same way as dp values, and each is capped by a
     * fraction of the banner height.
     */
    const val TITLE_SP = 19.0
    const val LIMIT_SP = 14.0
    const val COUNT_SP = 28.0
    const val CORNER_MAX_DP = 18.0
}
