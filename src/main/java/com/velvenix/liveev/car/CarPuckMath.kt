package com.velvenix.liveev.car

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Pure framing / accuracy math for the car puck.
 */
object CarPuckMath {
    /** MapLibre zoom-0 meters per point. */
    private const val MAPLIBRE_METERS_PER_POINT_AT_ZOOM0 = 78271.51696

    /** Google zoom-0 meters per point. */
    private const val GOOGLE_METERS_PER_POINT_AT_ZOOM0 = 156_543.03392
    /**
     * Recentering never lands wider than this unless the accuracy allows street level.
     */
    const val CAR_BROWSE_LANDING_FLOOR_ZOOM = 12.0

    /** Accuracy from which a distance is only shown as approximate kilometres. */
    const val APPROXIMATE_DISTANCE_ACCURACY_METERS = 500.0

    /** Upper bound of the locate zoom, also used when the accuracy is unusable. */
    const val BROWSE_LOCATE_STREET_GOOGLE_ZOOM = 16.0

    /** Lower bound of the locate zoom. */
    const val BROWSE_LOCATE_MINIMUM_GOOGLE_ZOOM = 3.0

    fun browseLocateGoogleZoomForAccuracy(
        accuracyMeters: Double,
        latitude: Double,
        viewportWidth: Double,
        viewportHeight: Double,
    ): Double {
        // Unknown, zero or negative accuracy and a bad latitude all fall back to street zoom 16.
        if (!accuracyMeters.isFinite() || accuracyMeters <= 0 || !latitude.isFinite()) {
            return BROWSE_LOCATE_STREET_GOOGLE_ZOOM
        }
        // Unmeasured viewports fall back to 390x760.
        val width = if (viewportWidth.isFinite() && viewportWidth > 2) viewportWidth else 390.0
        val height = if (viewportHeight.isFinite() && viewportHeight > 2) viewportHeight else 760.0
        // The cosLatitude clamp at 0.2 stops this shrinking by more than 5×, even near the poles.
        val metersPerPointAtZoom0 = GOOGLE_METERS_PER_POINT_AT_ZOOM0 * cosLatitude(latitude)
        // This is the zoom at which the accuracy diameter (2 × accuracy) spans 70% of the shorter
        // side. At 390×760 on the equator, 1000 m gives log2(273 × 156543 / 2000) ≈ 14.38, while
        // 50 m gives about 18.7, which is clamped to 16.
        val accuracyZoom = log2(
            min(width, height) * USER_ACCURACY_CIRCLE_VIEWPORT_SHARE * metersPerPointAtZoom0 /
                (2 * accuracyMeters),
        )
        // A tiny positive accuracy can overflow the ratio to infinity.
        if (!accuracyZoom.isFinite()) return BROWSE_LOCATE_STREET_GOOGLE_ZOOM
        return accuracyZoom.coerceIn(BROWSE_LOCATE_MINIMUM_GOOGLE_ZOOM, BROWSE_LOCATE_STREET_GOOGLE_ZOOM)
    }

    /** Accuracy snapped to a power of 1.1; null for non-finite or sub-metre values. */
    fun userAccuracyDrawnMeters(accuracyMeters: Double): Double? {
        if (!accuracyMeters.isFinite() || accuracyMeters < 1) return null
        // Snaps to the nearest power of 1.1, so a 50 m accuracy gives exponent 41 and about 49.8
        // m. Small changes in accuracy therefore often keep the same ring.
        return 1.1.pow((ln(accuracyMeters) / ln(1.1)).roundToInt())
    }

    /** The accuracy ring's zoom-0 radius using MapLibre's meters-per-point. */
    fun userAccuracyRadiusAtZoom0(accuracyMeters: Double, latitude: Double): Double =
        accuracyMeters / (MAPLIBRE_METERS_PER_POINT_AT_ZOOM0 * cosLatitude(latitude))

    /** A missing or unusable accuracy yields a zero radius. */
    fun accuracyRadiusAtZoom0ForFix(accuracyMeters: Double?, latitude: Double): Double {
        // A null accuracy, or one below 1 m, yields radius 0.
        val drawn = accuracyMeters?.let(::userAccuracyDrawnMeters) ?: return 0.0
        return userAccuracyRadiusAtZoom0(drawn, latitude)
    }

    /**
     * Rounded kilometres (at least 1) when the fix is coarse (accuracy of
     * [APPROXIMATE_DISTANCE_ACCURACY_METERS] or more); null otherwise.
     */
    fun approximateDistanceKilometers(meters: Double, accuracyMeters: Double?): Int? {
        if (accuracyMeters == null || !accuracyMeters.isFinite() ||
            accuracyMeters < APPROXIMATE_DISTANCE_ACCURACY_METERS || !meters.isFinite()
        ) {
            return null
        }
        // 400 m rounds to 0 and is raised to 1. 2500 m gives 3, because ties round up.
        return max(1, (meters / 1000.0).roundToInt())
    }

    /** |cos(latitude)| clamped to [0.2, 1]. */
    private fun cosLatitude(latitude: Double): Double =
        abs(cos(latitude * PI / 180.0)).coerceIn(0.2, 1.0)

    /** Fraction of the shorter viewport side the accuracy circle may span. */
    const val USER_ACCURACY_CIRCLE_VIEWPORT_SHARE: Double = 0.7

    /**
     * Where recentering lands: one step below the street zoom when the accuracy allows street
     * level, otherwise one step wider than the accuracy zoom, floored at
     * [CAR_BROWSE_LANDING_FLOOR_ZOOM].
     */
    fun recenterLanding(
        accuracyMeters: Double?,
        latitude: Double,
        visibleWidthDp: Double,
        visibleHeightDp: Double,
    ): CarRecenterLanding {
        // A null accuracy becomes 0, which yields street zoom. Unknown accuracy therefore lands at
        // 15 with the flag true.
        val locateZoom = browseLocateGoogleZoomForAccuracy(
            accuracyMeters ?: 0.0, latitude, visibleWidthDp, visibleHeightDp,
        )
        // After clamping, only exactly 16 reaches this branch.
        if (locateZoom >= BROWSE_LOCATE_STREET_GOOGLE_ZOOM) {
            return CarRecenterLanding(true, BROWSE_LOCATE_STREET_GOOGLE_ZOOM - 1)
        }
        // 1000 m on the equator lands at about 13.38. 5000 m gives about 9.19, which is floored to
        // 12.
        return CarRecenterLanding(false, max(locateZoom - 1, CAR_BROWSE_LANDING_FLOOR_ZOOM))
    }
}
