/*
 * Produces localized car-screen strings in the app's chosen language rather than the device
 * locale. The language comes from the stored app preference, resolved against the default locale
 * by CarCopy. resources() builds a Resources for that language and caches one copy keyed by it.
 * text() and render() read through that cache. listSummary(), power() and distance() fill
 * templates with formatted numbers, returning null or a fallback when a value is unusable.
 */
package com.velvenix.liveev.car

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.StringRes
import com.velvenix.liveev.R
import java.util.Locale

/** Localization helper for the car surface; caches the resources for the
 * last resolved language. */
internal class CarStrings(private val context: Context) {
  private var cachedLanguage: String? = null
  private var cachedResources: Resources? = null

  val language: String
    get() = CarCopy.resolveAppLanguage(
      storedAppLanguage(context),
      Locale.getDefault().language,
    )

  private fun resources(): Resources {
    val wanted = language
    // The language is recomputed on every call, so a changed preference replaces the single cached
    // copy on the next lookup.
    cachedResources?.let { if (cachedLanguage == wanted) return it }
    // Copying the current configuration keeps its other settings and changes only the locale.
    val config = Configuration(context.resources.configuration)
    config.setLocale(Locale.forLanguageTag(wanted))
    val localized = context.createConfigurationContext(config).resources
    cachedLanguage = wanted
    cachedResources = localized
    return localized
  }

  fun text(@StringRes id: Int): String = resources().getString(id)

  /** Returns null when the string cannot be rendered with [args]. */
  fun render(@StringRes id: Int, args: Map<String, String>): String? =
    CarCopy.render(text(id), args)

  /**
   * Missing or negative counts and power show "-". If the template cannot be rendered, the generic
   * charger text is used, and any rating is appended after a middle dot.
   */
  fun listSummary(row: CarStationRow, distanceMeters: Double?, accuracyMeters: Double?): String {
    val summary = render(
      R.string.car_stationListSummary,
      mapOf(
        "available" to (row.available?.takeIf { it >= 0 }?.toString() ?: "-"),
        "total" to (row.total?.takeIf { it >= 0 }?.toString() ?: "-"),
        "power" to (row.kw?.takeIf { it >= 0 }?.let {
          CarCopy.technicalNumber(it, 0)
        } ?: "-"),
        "distance" to (distanceMeters?.let {
          CarCopy.distanceToken(it, accuracyMeters)
        } ?: "-"),
      ),
    ) ?: text(R.string.car_stationGenericCharger)
    val rating = row.ratingText
    return if (rating != null) "$summary · $rating" else summary
  }

  fun power(kw: Double): String? = if (kw.isFinite() && kw >= 0)
    render(R.string.car_stationPowerValue, mapOf("power" to CarCopy.technicalNumber(kw, 0))) else null

  fun distance(meters: Double, accuracyMeters: Double?): String? = if (meters.isFinite() && meters >= 0)
    render(R.string.car_stationDistanceValue, mapOf("distance" to CarCopy.distanceToken(meters, accuracyMeters))) else null

  companion object {
    /** The app's stored language from the Flutter shared preferences, or
     * null when absent or unreadable. */
    fun storedAppLanguage(context: Context): String? = try {
      context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .getString("flutter.settings.language_code:v1", null)
    } catch (_: Exception) {
      null
    }
  }
}
