// Stand-in for MapLibre's MapLibreMap. MapLibre's native renderer can't run here, so this
// replaces the SDK's map controller with a state holder: camera moves land at once (their zoom
// clamped to the zoom preferences) and call their callback's onFinish, the style is kept as
// given, and gesture and click listeners are stored for MapView's touch handling to call. It
// draws nothing.
package org.maplibre.android.maps

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.gestures.RotateGestureDetector
import org.maplibre.android.gestures.ShoveGestureDetector
import org.maplibre.android.gestures.StandardScaleGestureDetector
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.min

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

    private val clickListeners = mutableListOf<OnMapClickListener>()

    /** Width and height of the map's view in pixels, as last laid out. */
    var viewportWidth: Int = 0
        private set
    var viewportHeight: Int = 0
        private set

    /** Converts between geographic points and view pixels. */
    val projection: Projection = Projection(this)

    /** Lowest and highest zoom the camera may take (MapLibre's defaults until set). */
    var minZoomLevel: Double = 0.0
        private set
    var maxZoomLevel: Double = 25.5
        private set

    fun setMinZoomPreference(minZoom: Double) {
        minZoomLevel = minZoom
    }

    fun setMaxZoomPreference(maxZoom: Double) {
        maxZoomLevel = maxZoom
    }

    /** Called by [MapView] when it is laid out. */
    internal fun setViewportSize(width: Int, height: Int) {
        viewportWidth = width
        viewportHeight = height
    }

    /**
     * The camera that shows [bounds] inside the view less [padding] (left, top, right, bottom
     * pixels) at [bearing] and [tilt]: the box's Mercator centre, the padding kept on the camera,
     * and the largest zoom at which the box fits (tilt and bearing are not modelled). Null while
     * the view has no size.
     */
    fun getCameraForLatLngBounds(
        bounds: LatLngBounds,
        padding: IntArray,
        bearing: Double,
        tilt: Double,
    ): CameraPosition? {
        val width = viewportWidth - padding[0] - padding[2]
        val height = viewportHeight - padding[1] - padding[3]
        if (width <= 0 || height <= 0) return null
        val west = Projection.mercatorX(bounds.longitudeWest)
        val east = Projection.mercatorX(bounds.longitudeEast)
        val north = Projection.mercatorY(bounds.latitudeNorth)
        val south = Projection.mercatorY(bounds.latitudeSouth)
        val spanX = abs(east - west).coerceAtLeast(1e-12)
        val spanY = abs(south - north).coerceAtLeast(1e-12)
        val zoom = ln(min(width / (spanX * 512.0), height / (spanY * 512.0))) / ln(2.0)
        val centre = LatLng(Projection.latitude((north + south) / 2.0), (west + east) / 2.0 * 360.0 - 180.0)
        return CameraPosition(
            centre,
            zoom.coerceIn(minZoomLevel, maxZoomLevel),
            tilt,
            bearing,
            padding.map { it.toDouble() }.toDoubleArray(),
        )
    }

    /** Registered listeners, in registration order. */
    val onMoveListeners: List<OnMoveListener> get() = moveListeners.toList()
    val onRotateListeners: List<OnRotateListener> get() = rotateListeners.toList()
    val onScaleListeners: List<OnScaleListener> get() = scaleListeners.toList()
    val onShoveListeners: List<OnShoveListener> get() = shoveListeners.toList()
    val onMapClickListeners: List<OnMapClickListener> get() = clickListeners.toList()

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
        update.getCameraPosition(this)?.let {
            cameraPosition = CameraPosition(it.target, it.zoom.coerceIn(minZoomLevel, maxZoomLevel), it.tilt, it.bearing, it.padding)
        }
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

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun removeOnMapClickListener(listener: OnMapClickListener) {
        clickListeners -= listener
    }

    /** Told of a tap on the map; returns true when it consumed the tap. */
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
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
