package com.velvenix.liveev.navmap

/**
 * How the hub drives the car: the operations it applies to the car, and the role signal
 * it pushes to it.
 */
interface NavCarMirrorSink {

    /** Whether the user currently owns the car camera. */
    val userOwnsCamera: Boolean

    /** Arm the car takeover at the given camera generation; returns whether it was armed. */
    fun armTakeoverSynchronously(
        cameraGeneration: Long,
        motionEpoch: Int?,
        overviewVehicle: Map<String, Any?>?,
    ): Boolean

    /** Apply a mirrored method call to the car surface; [onResult] receives its reply. */
    fun applyMirrored(method: String, args: Any?, onResult: ((Any?) -> Unit)? = null)

    /** The hub's outbound role signal. */
    fun onMirrorRoleChanged(role: NavCarMirrorRole)

    /** Identity of this sink as a mirror owner. */
    val ownerToken: Any get() = this

    /** The live-service motion floor used for admission. */
    val greatestMotionEpochForServiceAdmission: Int

    /** Start a batch of synchronously applied operations. */
    fun beginSynchronousApply()

    /** End a batch of synchronously applied operations. */
    fun endSynchronousApply()

    /** Fit the overview camera to [points]. */
    fun fitOverview(points: DoubleArray, source: String) {}

    /** Re-assert the car's anchor. */
    fun reassertAnchor()

    /** Called when the phone browse route is gone. */
    fun onPhoneBrowseRouteGone() {}

    /** Called when the phone browse is gone. */
    fun onPhoneBrowseGone() {}

    /** Reset the guidance speed readout. */
    fun resetGuidanceSpeedReadout() {}

    /** True when the icon [name] was already received. */
    fun hasReceivedIcon(name: String): Boolean = false
}
