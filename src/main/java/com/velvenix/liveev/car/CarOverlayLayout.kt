package com.velvenix.liveev.car

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Pure geometry for the two Android Auto map overlays (speed + sign). No Android
 * types in or out.
 *
 * The layout answers "Where?" only; sizes and paints stay in the renderer.
 */
object CarOverlayLayout {
    /** The speed bubble's side. */
    const val BUBBLE_DP = 40.0
    /**
     * Gap between the bubble and the area edges.
     */
    const val GAP_DP = 4.0

    const val VALUE_MIN_SCALE = 0.6

    /**
     * Added to each side of the sign disc.
     */
    const val SIGN_KEYLINE_DP = 1.2

    const val SIGN_ANCHOR_FACTOR = 1.5

    /**
     * Prefers the stable area, then the visible area, clipped to the surface;
     * falls back to the whole surface. Without a surface size, returns the first
     * non-empty area, or null.
     */
    fun area(stable: CarRect?, visible: CarRect?, surfaceWidth: Int, surfaceHeight: Int): CarRect? {
        // Without a surface size, areas are returned unclipped.
        if (surfaceWidth <= 0 || surfaceHeight <= 0) {
            return when {
                stable != null && !stable.isEmpty -> stable
                visible != null && !visible.isEmpty -> visible
                else -> null
            }
        }
        return stable?.clippedTo(surfaceWidth, surfaceHeight)
            ?: visible?.clippedTo(surfaceWidth, surfaceHeight)
            ?: CarRect(0, 0, surfaceWidth, surfaceHeight)
    }

    fun bubble(area: CarRect?, density: Float, rtl: Boolean): CarRectF? {
        if (area == null || area.isEmpty) return null
        val d = (BUBBLE_DP * density).toFloat()
        val gap = (GAP_DP * density).toFloat()
        // The bubble sits a gap above the area bottom, but never less than a gap below the area
        // top.
        val top = maxOf(area.top + gap, area.bottom - gap - d)
        val left = if (rtl) area.right - gap - d else area.left + gap
        return CarRectF(left, top, left + d, top + d)
    }

    fun signDiscDiameter(bubbleDiameter: Double): Double {
        // At 40 dp the disc would be 22.4, so the 24 dp floor applies.
        return max(bubbleDiameter * 0.56, 24.0)
    }

    fun signDiameter(bubbleDiameter: Double): Double {
        // Adds the keyline on both sides: 24 + 2.4 = 26.4 at 40 dp.
        return signDiscDiameter(bubbleDiameter) + 2.0 * SIGN_KEYLINE_DP
    }

    fun signOverhang(bubbleDiameter: Double, signDiameter: Double): Double {
        val radius = bubbleDiameter / 2.0
        // The anchor is 1.5 radii out along the 45° diagonal; per axis that is radius * 1.5 / √2.
        val anchorOffset = radius * SIGN_ANCHOR_FACTOR / sqrt(2.0)
        // At 40 dp: 20 + 21.21 + 13.2 − 40 = 14.41 dp beyond the bubble's edge.
        return radius + anchorOffset + signDiameter / 2.0 - bubbleDiameter
    }

    /**
     * The sign's rect at the bubble's top corner (right, or left when rtl),
     * computed in dp from the bubble's width and scaled back by density.
     */
    fun sign(bubble: CarRectF, density: Float, rtl: Boolean): CarRectF {
        // Density must be nonzero.
        val bubbleDiameterDp = bubble.width.toDouble() / density
        val signDiameter = signDiameter(bubbleDiameterDp)
        val overhang = (signOverhang(bubbleDiameterDp, signDiameter) * density).toFloat()
        val diameter = (signDiameter * density).toFloat()
        val top = bubble.top - overhang
        val left = if (rtl) bubble.left - overhang else bubble.right + overhang - diameter
        return CarRectF(left, top, left + diameter, top + diameter)
    }

    const val DIGIT_INK_TOP_DP = 8.32

    /** Width available to the speed digits without running under the sign. */
    fun valueWidth(bubbleDiameter: Double = BUBBLE_DP): Double {
        val radius = bubbleDiameter / 2.0
        val anchorOffset = radius * SIGN_ANCHOR_FACTOR / sqrt(2.0)
        val signRadius = signDiameter(bubbleDiameter) / 2.0
        val fromBottom = DIGIT_INK_TOP_DP - (radius - anchorOffset)
        // At 40 dp, fromBottom is 9.53 and signRadius is 13.2, so the sign intrudes. signSafe is
        // 21.21 − 9.13 = 12.08, and the width is 24.17 dp.
        if (fromBottom >= signRadius) return bubbleDiameter // circle dodges the sign
        val signY = max(fromBottom, 0.0)
        val signSafe = anchorOffset - kotlin.math.sqrt(signRadius * signRadius - signY * signY)
        return if (signSafe <= 0.0) bubbleDiameter else minOf(bubbleDiameter, signSafe * 2.0)
    }
}
