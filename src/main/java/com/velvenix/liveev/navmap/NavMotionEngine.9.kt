package com.velvenix.liveev.navmap

/**
 * Holds the mutable motion and arrow state; MotionSnapshot repeats these field names, so a field
 * added here is copied into a snapshot only if a matching property is added there too.
 */
internal class NavMotionEngine {
    // Immutable copy of the engine's motion and arrow-rendering state.
    internal data class MotionSnapshot(
        val activeRouteEpoch: Int,
        val renderClockMs: Double,
        val keyframes: List<NavKeyframe>,
        val suppressedKnots: Set<NavC1CornerKnotKey>,
        val pendingContinuityTrigger: String?,
        val pendingContinuityRouteEpoch: Int?,
        val pendingContinuitySnappedOwnership: Boolean?,
        val pendingContinuityKeyframes: List<NavKeyframe>,
        val pendingRequest: NavLateKeyframeBridgeRequest?,
        val activeBridge: ActiveBridgeState?,
        val renderedVehicle: NavGeoPoint?,
        val lastRenderedMotionState: NavMotionRenderSample?,
        val renderedArrowScreenBearing: Double?,
        val arrowRenderedBearing: Double?,
        val arrowRenderedStep: Double,
        val arrowLimiterActive: Boolean,
        val lastSetCamera: NavGeoPoint?,
        val lastLinkTsMs: Double,
        val envelopeHeading: Double?,
        val envelopeAngularVelocity: Double,
        val envelopeTargetHeading: Double?,
        val envelopeRouteEpoch: Int?,
    )

    /**
     * Starts at 0.0, not null, so a zero timestamp also stands for no link yet.
     */
    private var lastLinkTsMs: Double = 0.0
    private var renderedArrowScreenBearing: Double? = null
    /**
     * Stays null until a render sample is stored.
     */
    private var lastRenderedMotionState: NavMotionRenderSample? = null
}
