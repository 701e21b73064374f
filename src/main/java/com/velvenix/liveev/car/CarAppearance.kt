package com.velvenix.liveev.car

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Android Auto map-appearance preference: follow the phone / always light / always dark.
 * Malformed stored values fall back to [SYSTEM] rather than throwing.
 */
object CarAppearance {
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"
    val MODES = listOf(SYSTEM, LIGHT, DARK)

    /** Key of the phone's theme mode in the FlutterSharedPreferences file. */
    const val PHONE_KEY = "flutter.settings.theme_mode:v1"

    /**
     * Anything that is not exactly one of MODES, including null or a non-string, becomes SYSTEM.
     */
    fun mode(raw: Any?): String = if (raw is String && raw in MODES) raw else SYSTEM

    /**
     * Whether the AA map should be dark. Override modes ignore [hostDark]; [SYSTEM] uses
     * [hostDark] when it is known and otherwise [automaticIsDark].
     */
    fun isDark(
        mode: String,
        nowMs: Long,
        zone: TimeZone,
        lat: Double?,
        lng: Double?,
        hostDark: Boolean? = null,
    ): Boolean = when (CarAppearance.mode(mode)) {
        LIGHT -> false
        DARK -> true
        else -> hostDark ?: automaticIsDark(nowMs, zone, lat, lng)
    }

    /**
     * Night when the sun is below the apparent horizon (-0.833°) at the given position, using the
     * NOAA solar approximation. Without a valid position, night is before 06:00 or from 18:00.
     */
    fun automaticIsDark(nowMs: Long, zone: TimeZone, lat: Double?, lng: Double?): Boolean {
        val cal = Calendar.getInstance(zone).also { it.timeInMillis = nowMs }
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        // Without usable coordinates, the day is a fixed 06:00–18:00 in the given zone.
        if (lat == null || lng == null || !lat.isFinite() || !lng.isFinite() || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
            return hour < 6 || hour >= 18
        }
        val dayOfYear = cal.get(Calendar.DAY_OF_YEAR)
        // 365 or 366, so the year's last day still lands within one turn of gamma.
        val daysInYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR)
        val localHours = hour + cal.get(Calendar.MINUTE) / 60.0 + cal.get(Calendar.SECOND) / 3600.0 +
            cal.get(Calendar.MILLISECOND) / 3_600_000.0
        // Fractional year in radians.
        val gamma = 2 * PI / daysInYear * (dayOfYear - 1 + (localHours - 12) / 24)
        // Equation of time in minutes. 229.18 is 1440 / 2π, which turns the radian bracket into
        // minutes.
        val equationOfTime = 229.18 * (0.000075 + 0.001868 * cos(gamma) - 0.032077 * sin(gamma) -
            0.014615 * cos(2 * gamma) - 0.040849 * sin(2 * gamma))
        // Solar declination in radians.
        val declination = 0.006918 - 0.399912 * cos(gamma) + 0.070257 * sin(gamma) -
            0.006758 * cos(2 * gamma) + 0.000907 * sin(2 * gamma) -
            0.002697 * cos(3 * gamma) + 0.00148 * sin(3 * gamma)
        // True solar time in minutes: local time corrected by the zone offset and the longitude.
        val offsetHours = zone.getOffset(nowMs).toDouble() / 3_600_000.0
        // Example: 12:00 local in UTC+2 at longitude 30 with equationOfTime 0 gives 720 + 120 −
        // 120 = 720, which is solar noon.
        var minutesSinceMidnight = localHours * 60 + equationOfTime + 4.0 * lng - 60.0 * offsetHours
        // Keep the result within [0, 1440).
        minutesSinceMidnight = ((minutesSinceMidnight % 1440) + 1440) % 1440
        // Hour angle in radians: 0 at solar noon, ±π at solar midnight.
        val hourAngle = (minutesSinceMidnight / 4 - 180) * PI / 180
        val latRad = lat * PI / 180
        val cosZenith = sin(latRad) * sin(declination) + cos(latRad) * cos(declination) * cos(hourAngle)
        // coerceIn keeps rounding just past ±1 from making acos return NaN.
        val sunElevation = 90 - acos(cosZenith.coerceIn(-1.0, 1.0)) * 180 / PI
        // -0.833°: apparent sunset, including refraction.
        return sunElevation < -0.833
    }

    /** Reads the phone's current appearance mode, falling back to [SYSTEM] on any error. */
    fun phoneReader(context: Context): () -> String {
        val app = context.applicationContext
        return {
            try {
                // getString throws if the key holds a non-string. That failure and any other also
                // yield SYSTEM.
                mode(app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString(PHONE_KEY, null))
            } catch (e: Exception) {
                SYSTEM
            }
        }
    }

    /**
     * Registers a listener for changes to the phone's appearance mode and returns the function
     * that unregisters it.
     */
    fun phoneListener(context: Context): (() -> Unit) -> (() -> Unit) {
        val app = context.applicationContext
        return { onChange: () -> Unit ->
            val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                // A null key means the preferences were cleared.
                if (key == null || key == PHONE_KEY) onChange()
            }
            prefs.registerOnSharedPreferenceChangeListener(listener)
            // SharedPreferences holds listeners weakly. Keeping the returned function also keeps
            // the listener reachable, and the same instance is needed to unregister it.
            val unregister: () -> Unit = { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
            unregister
        }
    }
}
