/*
 * Turns one car service pose into camera keyframe maps for the renderer. It combines the pose,
 * extra values from its raw payload, guidance progress and a Fence of generation and epoch
 * counters. keyframe fills each missing or non-finite value with a fallback and takes zoom and
 * pitch from NavCarGuidanceLook. keyframes can add a second copy of the same pose with a later
 * timestamp.
 */
package com.velvenix.liveev.car

import com.velvenix.liveev.navmap.NavCarGuidanceLook

/** Builds the camera keyframe payloads for car service poses. */
object CarKeyframeComposer {
    /**
     * cameraFrame reads these keys from the raw payload and runs each value through
     * CarPayloadValidators.finite before using it.
     */
    const val ZOOM_DELTA_KEY = "camZoomDelta"
    const val PITCH_OVERRIDE_KEY = "camPitchOverride"
    const val MIN_ZOOM_DELTA = -2.2
    const val MAX_ZOOM_DELTA = 0.0
    const val MIN_PITCH_DEGREES = 0.0
    const val MAX_PITCH_DEGREES = 60.0
    const val BASE_ZOOM = 16.65
    const val BASE_PITCH_DEGREES = 58.0
    const val WIRE_BASE_PITCH_DEGREES = 35.0
    const val WIRE_BASE_ZOOM = 15.6
    const val SHARED_APPROACH_PITCH_DEGREES = 28.0
    /**
     * Added to capturedAtMs for the second keyframe, so its atMs and rawAtMs both move 80 ms later
     * while servicePoseId keeps the unshifted capture time.
     */
    const val PRIME_OFFSET_MS = 80.0

    /**
     * Every keyframe copies these counters, and servicePoseId joins tripSessionId,
     * routeEpochSequence and motionEpoch with "|".
     */
    data class Fence(
        val cameraGeneration: Long,
        val motionEpoch: Int,
        val routeEpochSequence: Int,
        val tripSessionId: String,
    )

    /**
     * Carries the zoom and pitch from the inner frame of NavCarGuidanceLook's composed result.
     */
    data class CameraFrame(
        val zoom: Double,
        val pitchDegrees: Double,
        /** The planned flag of the composed frame. */
        val planned: Boolean,
    )

    /** Maps a wire pitch to the pitch the renderer draws. */
    fun drawnPitchDegrees(wirePitchDegrees: Double): Double =
        NavCarGuidanceLook.drawnPitchDegrees(wirePitchDegrees)

    /**
     * Composes the car camera zoom and pitch from the optional zoom delta
     * ([ZOOM_DELTA_KEY]) and pitch override ([PITCH_OVERRIDE_KEY]) in the payload.
     */
    fun cameraFrame(raw: Map<*, *>): CameraFrame {
        /**
         * Either argument can be null when its key is absent or the validator rejects its value.
         */
        val frame = NavCarGuidanceLook.carComposedFrame(
            CarPayloadValidators.finite(raw[ZOOM_DELTA_KEY]),
            CarPayloadValidators.finite(raw[PITCH_OVERRIDE_KEY]),
        )
        return CameraFrame(
            zoom = frame.frame.zoom,
            pitchDegrees = frame.frame.pitchDegrees,
            planned = frame.planned,
        )
    }

    /**
     * Takes the first usable source in order: raw alongMeters, then guidance progress, then
     * snapshotProgress, else -1.0. abs(it).isFinite() rejects NaN and infinities. For example,
     * with no raw value, guidance 310.0 and snapshot 120.0, the result is 310.0.
     */
    fun alongMeters(pose: CarServicePose, guidance: CarGuidanceInfo?, snapshotProgress: Double?): Double =
        CarPayloadValidators.finite(pose.raw["alongMeters"])
            ?: guidance?.currentAlongRouteMeters?.takeIf { kotlin.math.abs(it).isFinite() }
            ?: snapshotProgress?.takeIf { kotlin.math.abs(it).isFinite() }
            ?: -1.0

    /** A finite bearing in [0, 360), or null. */
    private fun statedBearing(value: Any?): Double? =
        CarPayloadValidators.finite(value)
            ?.takeIf { it >= 0.0 && it < 360.0 }

    fun keyframe(
        pose: CarServicePose,
        guidance: CarGuidanceInfo?,
        snapshotProgress: Double?,
        fence: Fence,
        offsetMs: Double = 0.0,
    ): Map<String, Any?> {
        val raw = pose.raw
        // A missing heading becomes 0.0, which is also the last camBearing fallback.
        val bearing = pose.headingDegrees ?: 0.0
        val camera = cameraFrame(raw)
        val rawLat = CarPayloadValidators.finite(raw["rawLat"]) ?: pose.lat
        val rawLng = CarPayloadValidators.finite(raw["rawLng"]) ?: pose.lng
        val capturedAtMs = pose.capturedAtMs + offsetMs
        // Absent or non-finite course values are written as -1.0.
        val courseDegrees = CarPayloadValidators.finite(raw["courseDegrees"]) ?: -1.0
        val wrongWayCourseDegrees = CarPayloadValidators.finite(raw["wrongWayCourseDegrees"]) ?: -1.0
        val routeBearingDegrees = CarPayloadValidators.finite(raw["routeBearingDegrees"]) ?: -1.0
        // Reads the raw values again and keeps only those in [0, 360), so a -1.0 sentinel or 370
        // is never chosen. For example, wrongWay 370 and route 90 give 90; with neither usable,
        // the heading is used.
        val camBearing = statedBearing(raw["wrongWayCourseDegrees"])
            ?: statedBearing(raw["routeBearingDegrees"])
            ?: bearing
        // linkedMapOf keeps the keys in insertion order in the payload.
        return linkedMapOf<String, Any?>(
            "cameraGeneration" to fence.cameraGeneration,
            "atMs" to capturedAtMs,
            "lat" to pose.lat,
            "lng" to pose.lng,
            "rawLat" to rawLat,
            "rawLng" to rawLng,
            "rawAtMs" to capturedAtMs,
            "bearing" to bearing,
            "courseDegrees" to courseDegrees,
            "wrongWayCourseDegrees" to wrongWayCourseDegrees,
            "routeBearingDegrees" to routeBearingDegrees,
            "alongMeters" to alongMeters(pose, guidance, snapshotProgress),
            "speedMetersPerSecond" to (pose.speedMetersPerSecond ?: 0.0),
            "accuracyMeters" to (pose.accuracyMeters ?: 0.0),
            "camLat" to pose.lat,
            "camLng" to pose.lng,
            "camZoom" to camera.zoom,
            "camPitch" to camera.pitchDegrees,
            "camBearing" to camBearing,
            "motionEpoch" to fence.motionEpoch,
            "epochSeq" to fence.routeEpochSequence,
            "epochSource" to "service",
            "servicePoseId" to listOf(
                fence.tripSessionId,
                fence.routeEpochSequence.toString(),
                fence.motionEpoch.toString(),
                pose.capturedAtMs.toString(),
            ).joinToString("|"),
        )
    }

    /**
     * With [prime], a second keyframe for the same pose is appended,
     * timestamped [PRIME_OFFSET_MS] later.
     */
    fun keyframes(
        pose: CarServicePose,
        guidance: CarGuidanceInfo?,
        snapshotProgress: Double?,
        fence: Fence,
        prime: Boolean,
    ): List<Map<String, Any?>> {
        val first = keyframe(pose, guidance, snapshotProgress, fence)
        return if (prime) listOf(
            first,
            keyframe(pose, guidance, snapshotProgress, fence, PRIME_OFFSET_MS),
        ) else listOf(first)
    }
}
