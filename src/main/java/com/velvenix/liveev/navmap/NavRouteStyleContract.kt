/*
 * Derives map route colors for light and dark themes: each alternative-route color is the theme's
 * main or congestion color blended toward that theme's map ground color by a fixed fraction. Every
 * derived color goes through mixTowardGround, which returns an opaque packed ARGB Int.
 */
package com.velvenix.liveev.navmap

import kotlin.math.roundToInt

object NavRouteStyleContract {
    /**
     * Colors are packed ARGB literals; toInt keeps the bit pattern, so these opaque values are
     * negative Ints.
     */
    const val ROUTE_LIGHT_COLOR = 0xFF00D169.toInt()
    const val ROUTE_DARK_COLOR = 0xFF1FE07C.toInt()
    const val ROUTE_SLOW_LIGHT_COLOR = 0xFFF49E19.toInt()
    const val ROUTE_SLOW_DARK_COLOR = 0xFFFFB733.toInt()
    const val ROUTE_HEAVY_LIGHT_COLOR = 0xFFD32D28.toInt()
    const val ROUTE_HEAVY_DARK_COLOR = 0xFFF2544C.toInt()
    const val MAP_GROUND_DARK_COLOR = 0xFF2B3648.toInt()
    const val MAP_GROUND_LIGHT_COLOR = 0xFFF3F0ED.toInt()
    /**
     * Mix fractions run from 0, which leaves the main color unchanged, to 1, which gives the
     * ground color; fill is blended further than outline, so the fill sits closer to the ground.
     */
    const val ALTERNATIVE_FILL_GROUND_MIX = 0.70f
    const val ALTERNATIVE_OUTLINE_GROUND_MIX = 0.40f
    const val ALTERNATIVE_CONGESTION_GROUND_MIX = 0.40f
    const val ALTERNATIVE_WIDTH_RATIO = 0.72f
    const val ALTERNATIVE_FILL_WIDTH_RATIO = 0.70f
    const val ROUND_LIMIT = 1.0f

    data class AlternativeColors(
        val fill: Int,
        val outline: Int,
    )

    data class AlternativeCongestionColors(
        val slow: Int,
        val heavy: Int,
    )

    /** Blends each RGB channel of [main] toward [ground] by [t]; the result is fully opaque. */
    fun mixTowardGround(main: Int, ground: Int, t: Float): Int {
        fun channel(shift: Int): Int {
            val a = (main shr shift) and 0xFF
            val b = (ground shr shift) and 0xFF
            // Linear step per channel: for a=0, b=200, t=0.7 it gives 140. A t outside 0..1
            // extrapolates, and the clamp keeps the byte within 0..255.
            return (a + (b - a) * t).roundToInt().coerceIn(0, 255)
        }
        return (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    fun alternativeColors(darkTheme: Boolean): AlternativeColors {
        val main = if (darkTheme) ROUTE_DARK_COLOR else ROUTE_LIGHT_COLOR
        val ground = if (darkTheme) MAP_GROUND_DARK_COLOR else MAP_GROUND_LIGHT_COLOR
        return AlternativeColors(
            fill = mixTowardGround(main, ground, ALTERNATIVE_FILL_GROUND_MIX),
            outline = mixTowardGround(main, ground, ALTERNATIVE_OUTLINE_GROUND_MIX),
        )
    }

    /**
     * The single-color form returns the outline blend, not the fill.
     */
    fun alternativeColor(darkTheme: Boolean): Int = alternativeColors(darkTheme).outline

    fun alternativeCongestionColors(darkTheme: Boolean): AlternativeCongestionColors {
        val ground = if (darkTheme) MAP_GROUND_DARK_COLOR else MAP_GROUND_LIGHT_COLOR
        val slow = if (darkTheme) ROUTE_SLOW_DARK_COLOR else ROUTE_SLOW_LIGHT_COLOR
        val heavy = if (darkTheme) ROUTE_HEAVY_DARK_COLOR else ROUTE_HEAVY_LIGHT_COLOR
        return AlternativeCongestionColors(
            slow = mixTowardGround(slow, ground, ALTERNATIVE_CONGESTION_GROUND_MIX),
            heavy = mixTowardGround(heavy, ground, ALTERNATIVE_CONGESTION_GROUND_MIX),
        )
    }
}
