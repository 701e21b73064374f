package com.velvenix.liveev.navmap

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Decides from plain numeric inputs whether the follow camera is centred on
 * the vehicle.
 */
object NavFollowCameraPlacement {

    /** The follow camera's centring verdict. */
    enum class Verdict { CENTRED, NOT_CENTRED, HOLD }

    /** Maximum vehicle-to-anchor distance, in dp. */
    const val ANCHOR_TOLERANCE_DP = 12.0

    /** Maximum difference between current and target zoom. */
    const val ZOOM_TOLERANCE = 0.08

    /** Maximum heading and pitch differences, in degrees. */
    const val HEADING_TOLERANCE_DEGREES = 4.0

    const val PITCH_TOLERANCE_DEGREES = 3.0

    /** Time off-centre, in ms, before [verdict] reports NOT_CENTRED. */
    const val SYSTEM_OFF_GRACE_MS = 700.0

    /** Freshness window for ease progress, in ms. */
    const val EASE_PROGRESS_FRESH_MS = 300.0

    /**
     * offSinceMs is passed back into the next verdict call to keep the grace timer running.
     */
    data class Decision(val verdict: Verdict, val offSinceMs: Double?)

    /** Whether the vehicle sits at the anchor and zoom, heading and pitch are
     *  within tolerance. Non-finite inputs or a non-positive density count as
     *  out of place. */
    fun inPlace(
        vehicleX: Double,
        vehicleY: Double,
        anchorX: Double,
        anchorY: Double,
        densityPxPerDp: Double,
        currentZoom: Double,
        targetZoom: Double,
        currentHeadingDegrees: Double,
        targetHeadingDegrees: Double,
        currentPitchDegrees: Double,
        targetPitchDegrees: Double,
    ): Boolean {
        val finiteInputs = listOf(
            vehicleX,
            vehicleY,
            anchorX,
            anchorY,
            densityPxPerDp,
            currentZoom,
            targetZoom,
            currentHeadingDegrees,
            targetHeadingDegrees,
            currentPitchDegrees,
            targetPitchDegrees,
        )
        /**
         * A non-positive density would make the pixel tolerance zero or negative.
         */
        if (finiteInputs.any { !it.isFinite() } || densityPxPerDp <= 0.0) return false
        /**
         * Kotlin % keeps the dividend's sign. Adding 540 before the second % maps the difference
         * into [-180, 180). For example, 359 against 1 gives -2, not 358.
         */
        val headingDelta =
            (
                ((currentHeadingDegrees - targetHeadingDegrees) % 360.0) + 540.0
            ) % 360.0 - 180.0
        val pitchDelta = abs(currentPitchDegrees - targetPitchDegrees)
        /**
         * The dp tolerance is converted to pixels. For example, 12 dp at density 2.75 is 33 px.
         */
        return hypot(vehicleX - anchorX, vehicleY - anchorY) <= ANCHOR_TOLERANCE_DP * densityPxPerDp &&
            abs(currentZoom - targetZoom) <= ZOOM_TOLERANCE &&
            abs(headingDelta) <= HEADING_TOLERANCE_DEGREES &&
            pitchDelta <= PITCH_TOLERANCE_DEGREES
    }

    /** A user-driven camera is NOT_CENTRED, an in-place one CENTRED and an easing
     *  one HOLD. Otherwise the off-centre start time is kept and NOT_CENTRED is
     *  reported once [SYSTEM_OFF_GRACE_MS] has passed since it. */
    fun verdict(
        inPlace: Boolean,
        userDriven: Boolean,
        easeProgressing: Boolean,
        offSinceMs: Double?,
        nowMs: Double,
    ): Decision {
        // This order gives user control priority over being in place. Every early return clears
        // the timer, so the grace period restarts after each centred or easing spell.
        if (userDriven) return Decision(Verdict.NOT_CENTRED, null)
        if (inPlace) return Decision(Verdict.CENTRED, null)
        if (easeProgressing) return Decision(Verdict.HOLD, null)
        // The first off-centre call starts the timer at nowMs.
        val since = offSinceMs ?: nowMs
        return if (nowMs - since >= SYSTEM_OFF_GRACE_MS) {
            Decision(Verdict.NOT_CENTRED, since)
        } else {
            Decision(Verdict.HOLD, since)
        }
    }
}
