/*
 * Converts map camera frames (zoom and pitch) between phone and car displays, and builds a planned
 * car frame from a zoom delta and wire pitch. Zoom moves by a fixed offset between cruise zooms.
 * Pitch is kept as is at or below the shared approach pitch, and above it is stretched linearly so
 * that one cruise pitch lands on the other. carFrame and phoneFrame read the volatile
 * cruiseOverride, for which parseOverride yields candidate frames; serviceToPhoneFrame,
 * carComposedFrame and drawnPitchDegrees use only fixed service and wire constants.
 */
package com.velvenix.liveev.navmap

import kotlin.math.max

object NavCarGuidanceLook {
    data class Frame(val zoom: Double, val pitchDegrees: Double)
    data class Composed(val frame: Frame, val planned: Boolean)

    const val CAR_CRUISE_ZOOM = 16.8
    const val CAR_CRUISE_PITCH_DEGREES = 58.0
    const val PHONE_CRUISE_ZOOM = 17.4
    const val PHONE_CRUISE_PITCH_DEGREES = 58.5

    // Fixed service cruise frame, independent of the runtime override.
    const val SERVICE_CRUISE_ZOOM = 16.65
    const val SERVICE_CRUISE_PITCH_DEGREES = 58.0

    const val WIRE_BASE_ZOOM = 15.6
    const val WIRE_BASE_PITCH_DEGREES = 35.0
    const val MINIMUM_CAR_ZOOM = 13.4

    // At or below this pitch, phone and car frames share the same pitch.
    const val SHARED_APPROACH_PITCH_DEGREES = 28.0
    const val MIN_PITCH_DEGREES = 0.0
    const val MAX_PITCH_DEGREES = 60.0
    const val MIN_ZOOM_DELTA = -2.2
    const val MAX_ZOOM_DELTA = 0.0

    // Runtime cruise frame override; null falls back to the built-in car cruise frame.
    @Volatile var cruiseOverride: Frame? = null

    val carCruiseZoom: Double get() = cruiseOverride?.zoom ?: CAR_CRUISE_ZOOM
    val carCruisePitchDegrees: Double
        get() = cruiseOverride?.pitchDegrees ?: CAR_CRUISE_PITCH_DEGREES

    /**
     * Non-finite input is returned unchanged. With no override, phone zoom 17.4 becomes 16.8, and
     * phone pitch 40 becomes 28 + 12 × 30/30.5 ≈ 39.8. Pitch is not capped here.
     */
    fun carFrame(phoneZoom: Double, phonePitchDegrees: Double): Frame {
        if (!phoneZoom.isFinite() || !phonePitchDegrees.isFinite()) {
            return Frame(phoneZoom, phonePitchDegrees)
        }
        // Floored at MINIMUM_CAR_ZOOM: phone zoom 13.5 would give 12.9, so the result is 13.4.
        val zoom = max(MINIMUM_CAR_ZOOM, phoneZoom + (carCruiseZoom - PHONE_CRUISE_ZOOM))
        if (phonePitchDegrees <= SHARED_APPROACH_PITCH_DEGREES) {
            return Frame(zoom, phonePitchDegrees)
        }
        val pitchSpan = carCruisePitchDegrees -
            SHARED_APPROACH_PITCH_DEGREES
        // Ratio of the car pitch span to the phone pitch span above the shared pitch; by default
        // 30/30.5, so phone cruise 58.5 maps to car cruise 58.
        val heightScale = pitchSpan /
            (PHONE_CRUISE_PITCH_DEGREES -
                SHARED_APPROACH_PITCH_DEGREES)
        val pitch = SHARED_APPROACH_PITCH_DEGREES +
            ((phonePitchDegrees -
                SHARED_APPROACH_PITCH_DEGREES) * heightScale)
        return Frame(zoom, pitch)
    }

    /**
     * Inverse of [carFrame] against the current car cruise frame.
     */
    fun phoneFrame(carZoom: Double, carPitchDegrees: Double): Frame {
        return inverse(carZoom, carPitchDegrees, carCruiseZoom, carCruisePitchDegrees)
    }

    /**
     * Inverse of [carFrame] using the fixed service cruise frame rather than
     * the mutable override.
     */
    fun serviceToPhoneFrame(carZoom: Double, carPitchDegrees: Double): Frame {
        return inverse(
            carZoom,
            carPitchDegrees,
            SERVICE_CRUISE_ZOOM,
            SERVICE_CRUISE_PITCH_DEGREES,
        )
    }

    private fun inverse(
        carZoom: Double,
        carPitchDegrees: Double,
        baseCarZoom: Double,
        baseCarPitchDegrees: Double,
    ): Frame {
        if (!carZoom.isFinite() || !carPitchDegrees.isFinite()) {
            return Frame(carZoom, carPitchDegrees)
        }
        // Applies the opposite zoom offset with no floor, so a car zoom that carFrame clamped to
        // 13.4 comes back as 14.0 by default rather than the original phone zoom.
        val zoom = carZoom + (PHONE_CRUISE_ZOOM - baseCarZoom)
        if (carPitchDegrees <= SHARED_APPROACH_PITCH_DEGREES) {
            return Frame(zoom, carPitchDegrees)
        }
        val phonePitchSpan = PHONE_CRUISE_PITCH_DEGREES -
            SHARED_APPROACH_PITCH_DEGREES
        val pitchSpan = baseCarPitchDegrees -
            SHARED_APPROACH_PITCH_DEGREES
        // With the service base, car pitch 58 gives 28 + 30 × 30.5/30 = 58.5. The result is then
        // capped at MAX_PITCH_DEGREES.
        val pitch = SHARED_APPROACH_PITCH_DEGREES +
            ((carPitchDegrees -
                SHARED_APPROACH_PITCH_DEGREES) *
                (phonePitchSpan / pitchSpan)
            )
        return Frame(
            zoom,
            pitch.coerceAtMost(MAX_PITCH_DEGREES),
        )
    }

    fun carComposedFrame(
        zoomDelta: Double?,
        pitchOverride: Double?,
    ): Composed {
        // Falls back to the service cruise frame with planned false if either input is null or
        // non-finite, or if zoomDelta lies outside -2.2..0 or pitch outside 0..60. Example: delta
        // -1 and pitch 35 give zoom 15.65, pitch 58, planned true.
        val cruise = Frame(SERVICE_CRUISE_ZOOM, SERVICE_CRUISE_PITCH_DEGREES)
        if (zoomDelta == null || pitchOverride == null) return Composed(cruise, false)
        if (!zoomDelta.isFinite() || !pitchOverride.isFinite()) {
            return Composed(cruise, false)
        }
        if (
            zoomDelta < MIN_ZOOM_DELTA ||
            zoomDelta > MAX_ZOOM_DELTA ||
            pitchOverride <
                MIN_PITCH_DEGREES ||
            pitchOverride > MAX_PITCH_DEGREES
        ) {
            return Composed(cruise, false)
        }
        return Composed(
            Frame(
                SERVICE_CRUISE_ZOOM + zoomDelta,
                drawnPitchDegrees(pitchOverride),
            ),
            true,
        )
    }

    /** Stretches a wire pitch above the shared approach pitch onto the drawn pitch, capped at [MAX_PITCH_DEGREES]. */
    fun drawnPitchDegrees(wirePitchDegrees: Double): Double {
        if (wirePitchDegrees <= SHARED_APPROACH_PITCH_DEGREES) {
            return wirePitchDegrees
        }
        // Wire base 35 maps to the service cruise 58 (28 + 7 × 30/7). Wire 31.5 gives 43, and any
        // wire pitch above about 35.47 hits the cap of 60.
        val drawnPitchSpan = SERVICE_CRUISE_PITCH_DEGREES -
            SHARED_APPROACH_PITCH_DEGREES
        val wireSpan = WIRE_BASE_PITCH_DEGREES -
            SHARED_APPROACH_PITCH_DEGREES
        return (SHARED_APPROACH_PITCH_DEGREES +
            ((wirePitchDegrees -
                SHARED_APPROACH_PITCH_DEGREES) *
                (drawnPitchSpan / wireSpan)
            )).coerceAtMost(
                MAX_PITCH_DEGREES,
            )
    }

    fun parseOverride(line: String?): Frame? {
        // Trims the line and splits it on runs of whitespace, so "16.5   45" parses. A null line,
        // or any number of tokens other than two, returns null.
        val parts = line?.trim()?.split(Regex("\\s+")) ?: return null
        if (parts.size != 2) return null
        val zoom = parts[0].toDoubleOrNull() ?: return null
        val pitch = parts[1].toDoubleOrNull() ?: return null
        // Zoom must be within 10..20 inclusive and pitch above 28 up to 60 inclusive. Anything else
        // rejects the whole line.
        if (!zoom.isFinite() || !pitch.isFinite() || zoom < 10.0 || zoom > 20.0 ||
            pitch <= SHARED_APPROACH_PITCH_DEGREES || pitch > MAX_PITCH_DEGREES
        ) {
            return null
        }
        return Frame(zoom, pitch)
    }
}
