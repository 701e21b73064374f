// Stand-in for MapLibre's MapLibreMap. MapLibre's native renderer can't run here, so this
// replaces the SDK's map controller with a state holder: camera moves land at once and call
// their callback's onFinish, the style is kept as given, and gesture listeners are only stored
// (a test fires them through the read-back lists). It draws nothing.
package org.maplibre.android.maps

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.gestures.RotateGestureDetector
import org.maplibre.android.gestures.ShoveGestureDetector
import org.maplibre.android.gestures.StandardScaleGestureDetector

/** A map's camera, style and gesture listeners. */
class MapLibreMap {
    /** The current camera; camera moves replace it at once. */
    var cameraPosition: CameraPosition = CameraPosition.DEFAULT

    /** The most recent camera call, or null before any. */
    var lastCameraCall: CameraCall? = null
        private set

    /** How many camera calls (move, ease, animate) have been made. */
    var cameraCallCount: Int = 0
        private set

    /** The current style, or null before [setStyle]. */
    var style: Style? = null
        private set

    private val moveListeners = mutableListOf<OnMoveListener>()
    private val rotateListeners = mutableListOf<OnRotateListener>()
    private val scaleListeners = mutableListOf<OnScaleListener>()
    private val shoveListeners = mutableListOf<OnShoveListener>()

    /** Registered listeners, in registration order. */
    val onMoveListeners: List<OnMoveListener> get() = moveListeners.toList()
    val onRotateListeners: List<OnRotateListener> get() = rotateListeners.toList()
    val onScaleListeners: List<OnScaleListener> get() = scaleListeners.toList()
    val onShoveListeners: List<OnShoveListener> get() = shoveListeners.toList()

    // --- camera ---

    fun moveCamera(update: CameraUpdate) = land("move", update, null, null)

    fun moveCamera(update: CameraUpdate, callback: CancelableCallback?) = land("move", update, null, callback)

    fun easeCamera(update: CameraUpdate) = land("ease", update, null, null)

    fun easeCamera(update: CameraUpdate, durationMs: Int) = land("ease", update, durationMs, null)

    fun easeCamera(update: CameraUpdate, callback: CancelableCallback?) = land("ease", update, null, callback)

    fun easeCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) =
        land("ease", update, durationMs, callback)

    fun easeCamera(update: CameraUpdate, durationMs: Int, easingInterpolator: Boolean, callback: CancelableCallback?) =
        land("ease", update, durationMs, callback)

    fun animateCamera(update: CameraUpdate) = land("animate", update, null, null)

    fun animateCamera(update: CameraUpdate, durationMs: Int) = land("animate", update, durationMs, null)

    fun animateCamera(update: CameraUpdate, callback: CancelableCallback?) = land("animate", update, null, callback)

    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) =
        land("animate", update, durationMs, callback)

    /** Nothing is ever in flight here, so there is nothing to cancel. */
    fun cancelTransitions() {}

    private fun land(kind: String, update: CameraUpdate, durationMs: Int?, callback: CancelableCallback?) {
        update.getCameraPosition(this)?.let { cameraPosition = it }
        lastCameraCall = CameraCall(kind, cameraPosition, durationMs)
        cameraCallCount++
        callback?.onFinish()
    }

    /** One camera call: [kind] is "move", "ease" or "animate"; [position] is where it landed. */
    data class CameraCall(val kind: String, val position: CameraPosition, val durationMs: Int?)

    // --- style ---

    /** Replaces the style with a new one built from [builder] and reports it loaded at once. */
    @JvmOverloads
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded? = null) {
        style?.isFullyLoaded = false
        val next = Style(builder.uri, builder.json)
        style = next
        callback?.onStyleLoaded(next)
    }

    /** Same as [setStyle] with `Style.Builder().fromUri(uri)`. */
    @JvmOverloads
    fun setStyle(uri: String, callback: Style.OnStyleLoaded? = null) =
        setStyle(Style.Builder().fromUri(uri), callback)

    /** Calls [callback] with the current style, if there is one. */
    fun getStyle(callback: Style.OnStyleLoaded) {
        style?.let { callback.onStyleLoaded(it) }
    }

    // --- gesture listeners ---

    fun addOnMoveListener(listener: OnMoveListener) {
        moveListeners += listener
    }

    fun removeOnMoveListener(listener: OnMoveListener) {
        moveListeners -= listener
    }

    fun addOnRotateListener(listener: OnRotateListener) {
        rotateListeners += listener
    }

    fun removeOnRotateListener(listener: OnRotateListener) {
        rotateListeners -= listener
    }

    fun addOnScaleListener(listener: OnScaleListener) {
        scaleListeners += listener
    }

    fun removeOnScaleListener(listener: OnScaleListener) {
        scaleListeners -= listener
    }

    fun addOnShoveListener(listener: OnShoveListener) {
        shoveListeners += listener
    }

    fun removeOnShoveListener(listener: OnShoveListener) {
        shoveListeners -= listener
    }

    /** Told when a camera transition ends ([onFinish]) or is stopped early ([onCancel]). */
    interface CancelableCallback {
        fun onCancel()

        fun onFinish()
    }

    /** One-finger pan. */
    interface OnMoveListener {
        fun onMoveBegin(detector: MoveGestureDetector)

        fun onMove(detector: MoveGestureDetector)

        fun onMoveEnd(detector: MoveGestureDetector)
    }

    /** Two-finger rotate. */
    interface OnRotateListener {
        fun onRotateBegin(detector: RotateGestureDetector)

        fun onRotate(detector: RotateGestureDetector)

        fun onRotateEnd(detector: RotateGestureDetector)
    }

    /** Pinch zoom. */
    interface OnScaleListener {
        fun onScaleBegin(detector: StandardScaleGestureDetector)

        fun onScale(detector: StandardScaleGestureDetector)

        fun onScaleEnd(detector: StandardScaleGestureDetector)
    }

    /** Two-finger vertical drag that tilts the map. */
    interface OnShoveListener {
        fun onShoveBegin(detector: ShoveGestureDetector)

        fun onShove(detector: ShoveGestureDetector)

        fun onShoveEnd(detector: ShoveGestureDetector)
    }
}
