package com.velvenix.liveev.navmap

interface NavCarMirrorSurface {
    val creationArgsSnapshot: Map<String, Any?>?

    /** Latest browse camera, or null when there is none. */
    fun browseCameraSnapshot(): Map<String, Any?>? = null
    /**
     * The only mutable member here, so the hub can change primary status; the rest are read-only.
     */
    var hubPrimary: Boolean
    val isReplicationSink: Boolean
    val isBrowseSurface: Boolean
    val isPlanSurface: Boolean

    /** Current marker icon payloads. */
    fun installedMarkerIconPayloads(): Map<String, Any?>

    /** Invoke [method] on the product channel and pass its reply to [completion]. */
    fun invokeFromCar(method: String, args: Any?, completion: ((Any?) -> Unit)?)
}
