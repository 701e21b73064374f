/*
 * Holds counters and running extremes for navigation continuity behaviour, grouped into one bucket
 * that resetBucket returns to its starting values. Int fields count events or frames, and Double
 * fields keep the largest or smallest value seen. Nothing in this class updates them, so callers
 * own every increment and comparison. No field is synchronized, so updates and resets that share
 * one instance across threads need outside coordination.
 */
package com.velvenix.liveev.navmap

internal class NavContinuityStats {
    var epochWaitFrames = 0
    var activations = 0
    var reactivations = 0
    var lateKeyframeTriggers = 0
    var routeEpochTriggers = 0
    var poseOwnershipTriggers = 0
    var movingTargetReplans = 0
    var nearZeroVelocityActivations = 0
    var settles = 0
    var exactCompletions = 0
    var frames = 0
    var accelerationLimitedFrames = 0
    var speedLimitedFrames = 0
    var directionalProtectionCaps = 0
    var lateralEnvelopeYields = 0
    var forwardEnvelopeYields = 0
    var bearingEnvelopeYields = 0
    var finiteDecayYields = 0
    /**
     * Maxima start at 0.0, which is also what a bucket with no samples reports.
     */
    var maxCorrectionMeters = 0.0
    var maxHeadingCorrectionDegrees = 0.0
    var maxDurationMs = 0.0
    var maxPlannedDurationMs = 0.0
    var maxVehicleDurationMs = 0.0
    var maxCameraDurationMs = 0.0
    var maxCameraHeadingDurationMs = 0.0
    var maxVehicleBearingDurationMs = 0.0
    var maxZoomDurationMs = 0.0
    var maxPitchDurationMs = 0.0
    var maxTriggerExtrapolationMs = 0.0
    var poseOwnershipStopActivations = 0
    var poseOwnershipStopReanchorSpeedYields = 0
    var poseOwnershipStopMaximumExtraTravelMeters = 0.0
    var poseOwnershipStopReanchorFrames = 0
    var poseOwnershipStopMaximumReanchorSpeed = 0.0
    var poseOwnershipEpisodeDeadlineYields = 0
    var poseOwnershipEpisodeMaximumElapsedMs = 0.0
    var poseOwnershipContinuityDrainActivations = 0
    var poseOwnershipContinuityDrainFrames = 0
    var poseOwnershipContinuityDrainMaximumExtensionMs = 0.0
    var poseOwnershipMovingVehicleBearingTailReleaseCount = 0
    var poseOwnershipMovingVehicleBearingTailMaxAvoidedMs = 0.0
    var poseOwnershipMovingVehicleBearingTailRetainedFrames = 0
    var poseOwnershipMovingOutputFrames = 0
    var poseOwnershipCreepingOutputFrames = 0
    /**
     * Starts at Double.MAX_VALUE so the first ratio compared as a minimum replaces it. If no
     * sample arrives, the field still holds that sentinel rather than a real ratio.
     */
    var poseOwnershipOutputSpeedRatioMin = Double.MAX_VALUE
    var poseOwnershipOutputSpeedRatioMax = 0.0
    var poseOwnershipOutputForwardRatioMin = Double.MAX_VALUE
    var poseOwnershipOutputForwardRatioMax = 0.0
    var poseOwnershipCreepingOutputSpeedMax = 0.0

    /**
     * Puts every field back to its declared starting value, including the two Double.MAX_VALUE
     * minimum sentinels. A field added to the class also has to be reset here, or its value
     * carries over into the next bucket.
     */
    fun resetBucket() {
        epochWaitFrames = 0
        activations = 0
        reactivations = 0
        lateKeyframeTriggers = 0
        routeEpochTriggers = 0
        poseOwnershipTriggers = 0
        movingTargetReplans = 0
        nearZeroVelocityActivations = 0
        settles = 0
        exactCompletions = 0
        frames = 0
        accelerationLimitedFrames = 0
        speedLimitedFrames = 0
        directionalProtectionCaps = 0
        lateralEnvelopeYields = 0
        forwardEnvelopeYields = 0
        bearingEnvelopeYields = 0
        finiteDecayYields = 0
        maxCorrectionMeters = 0.0
        maxHeadingCorrectionDegrees = 0.0
        maxDurationMs = 0.0
        maxPlannedDurationMs = 0.0
        maxVehicleDurationMs = 0.0
        maxCameraDurationMs = 0.0
        maxCameraHeadingDurationMs = 0.0
        maxVehicleBearingDurationMs = 0.0
        maxZoomDurationMs = 0.0
        maxPitchDurationMs = 0.0
        maxTriggerExtrapolationMs = 0.0
        poseOwnershipStopActivations = 0
        poseOwnershipStopReanchorSpeedYields = 0
        poseOwnershipStopMaximumExtraTravelMeters = 0.0
        poseOwnershipStopReanchorFrames = 0
        poseOwnershipStopMaximumReanchorSpeed = 0.0
        poseOwnershipEpisodeDeadlineYields = 0
        poseOwnershipEpisodeMaximumElapsedMs = 0.0
        poseOwnershipContinuityDrainActivations = 0
        poseOwnershipContinuityDrainFrames = 0
        poseOwnershipContinuityDrainMaximumExtensionMs = 0.0
        poseOwnershipMovingVehicleBearingTailReleaseCount = 0
        poseOwnershipMovingVehicleBearingTailMaxAvoidedMs = 0.0
        poseOwnershipMovingVehicleBearingTailRetainedFrames = 0
        poseOwnershipMovingOutputFrames = 0
        poseOwnershipCreepingOutputFrames = 0
        // Minima go back to the sentinel rather than 0.0. With 0.0, a later ratio of, say, 0.8
        // would never be less than the stored value, so it would never be recorded.
        poseOwnershipOutputSpeedRatioMin = Double.MAX_VALUE
        poseOwnershipOutputSpeedRatioMax = 0.0
        poseOwnershipOutputForwardRatioMin = Double.MAX_VALUE
        poseOwnershipOutputForwardRatioMax = 0.0
        poseOwnershipCreepingOutputSpeedMax = 0.0
    }
}
