/*
 * Picks the app language from a stored setting and builds display text by filling `{{name}}`
 * placeholders and formatting numbers with Latin digits.
 */
package com.velvenix.liveev.car

import java.util.Locale

object CarCopy {
    const val FLUTTER_PREFERENCES = "FlutterSharedPreferences"
    const val APP_LANGUAGE_KEY = "flutter.settings.language_code:v1"

    /**
     * Only trimmed `ar` or `en` are kept, and `system` gives Arabic when the system language
     * starts with `ar` in any case. Null or any other value gives English.
     */
    fun resolveAppLanguage(stored: String?, systemLanguage: String?): String {
        return when (stored?.trim()) {
            "ar" -> "ar"
            "en" -> "en"
            "system" ->
                if (systemLanguage?.lowercase(Locale.ROOT)?.startsWith("ar") == true) "ar"
                else "en"

            else -> "en"
        }
    }

    /** Replaces `{{name}}` placeholders; null when one is unclosed or has no argument. */
    fun render(pattern: String, args: Map<String, String>): String? {
        val output = StringBuilder()
        var index = 0
        while (index < pattern.length) {
            if (pattern.startsWith("{{", index)) {
                val end = pattern.indexOf("}}", index + 2)
                if (end < 0) return null
                val placeholder = pattern.substring(index + 2, end)
                // A missing argument fails the whole render instead of leaving partial text. For
                // example, `Hi {{n}}` with n=Sam gives `Hi Sam`, but without n it gives null.
                args[placeholder]?.let(output::append) ?: return null
                index = end + 2
            } else {
                output.append(pattern[index])
                index++
            }
        }
        return output.toString()
    }

    /** Latin technical numerals are used in both languages. */
    fun technicalNumber(value: Double, decimals: Int): String =
        String.format(Locale.US, "%.${decimals}f", value)

    fun distanceToken(meters: Double, accuracyMeters: Double?): String {
        val approximate = CarPuckMath.approximateDistanceKilometers(meters, accuracyMeters)
        // With no approximate value, falls back to kilometers with one decimal, so 1234 m gives
        // `1.2`.
        return approximate?.let { "~$it" } ?: technicalNumber(meters / 1000.0, 1)
    }
}
