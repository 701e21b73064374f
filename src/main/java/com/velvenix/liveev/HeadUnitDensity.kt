package com.velvenix.liveev

import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Computes a densityDpi override for head units from the real panel size and
 * the panel's physical diagonal, so that one dp has a usable physical size.
 */
object HeadUnitDensity {

    const val DEFAULT_DIAGONAL_INCHES = 15.6

    const val MM_PER_DP = 0.337
    private const val MM_PER_INCH = 25.4
    const val MIN_MM_PER_DP = 0.3
    const val MIN_SHORT_SIDE_DP = 440.0

    // Known panel diagonals keyed by "manufacturer model" in lower case.
    private val MODEL_DIAGONALS: Map<String, Double> = emptyMap()

    fun isHeadUnit(context: Context): Boolean =
        context.resources.getBoolean(R.bool.liveev_headunit)

    /**
     * Pixels per dp derived from the panel's physical pixel density, so that one dp
     * is [MM_PER_DP] millimetres.
     *
     * When the short side would come out under 440 dp, the mm/dp is scaled down,
     * floored at [MIN_MM_PER_DP]. The result is clamped to 1.25..4.0.
     */
    fun pxPerDp(widthPx: Int, heightPx: Int, diagonalInches: Double): Double {
        val dpi = hypot(widthPx.toDouble(), heightPx.toDouble()) / diagonalInches
        // The short side in dp at MM_PER_DP. For 1920x720 at 15.6 in:
        // dpi is about 131.45, so the short side is about 412.8 dp.
        val shortSideDp = min(widthPx, heightPx) / (dpi * MM_PER_DP / MM_PER_INCH)
        val mmPerDp =
            if (shortSideDp < MIN_SHORT_SIDE_DP) max(MIN_MM_PER_DP, shortSideDp * MM_PER_DP / MIN_SHORT_SIDE_DP)
            else MM_PER_DP
        return (dpi * mmPerDp / MM_PER_INCH).coerceIn(1.25, 4.0)
    }

    /** densityDpi (the standard dp→px denominator) that yields [pxPerDp]. */
    fun densityDpiFor(widthPx: Int, heightPx: Int, diagonalInches: Double): Int =
        (pxPerDp(widthPx, heightPx, diagonalInches) * 160).roundToInt()

    /**
     * The configuration override for this device, or null when it is not a head unit
     * or the panel size is unknown.
     */
    fun overrideConfiguration(base: Context): Configuration? {
        if (!isHeadUnit(base)) return null
        // With no usable panel size there is no override, so the system density stays in effect.
        val px = realPanelPx(base) ?: return null
        val densityDpi = densityDpiFor(px.first, px.second, diagonalInches())
        return Configuration().apply { this.densityDpi = densityDpi }
    }

    // The panel's physical diagonal: from the model table, then a debug system property, else the default.
    private fun diagonalInches(): Double {
        // The lookup key is lower case with the manufacturer and model joined by one space.
        val modelKey = (Build.MANUFACTURER + " " + Build.MODEL).trim().lowercase()
        MODEL_DIAGONALS[modelKey]?.let { return it }
        // A property value that does not parse, or lies outside 5..30 inches, is ignored.
        systemProperty("debug.liveev.headunit.diagonal")?.toDoubleOrNull()?.let { if (it in 5.0..30.0) return it }
        return DEFAULT_DIAGONAL_INCHES
    }

    private fun systemProperty(key: String): String? {
        return try {
            // Hidden platform class reached by reflection; any failure, or a blank value, gives
            // null.
            val clazz = Class.forName("android.os.SystemProperties")
            (clazz.getMethod("get", String::class.java).invoke(null, key) as? String)
                ?.takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }
    }

    private fun realPanelPx(context: Context): Pair<Int, Int>? {
        val app = context.applicationContext ?: context
        val dm = app.getSystemService(DisplayManager::class.java) ?: return null
        val display = dm.getDisplay(Display.DEFAULT_DISPLAY) ?: return null
        // Real metrics give the full panel size, including areas taken by system bars.
        val metrics = DisplayMetrics().also { display.getRealMetrics(it) }
        return if (metrics.widthPixels > 0 && metrics.heightPixels > 0)
            Pair(metrics.widthPixels, metrics.heightPixels) else null
    }
}
