package com.velvenix.liveev.car

import kotlin.math.ln

/**
 * Pure math vocabulary of the custom AA map gesture layer.
 *
 * Zoom controls are drawn buttons and pinch is the only gesture zoom input. Long-press
 * and double-tap are not part of this vocabulary.
 */
internal object CarGestureMath {
    /** Lower bound of the pinch zoom clamp. */
    const val MIN_ZOOM = 5.0

    /** Upper bound of the pinch zoom clamp (z5..z19). */
    const val MAX_ZOOM = 19.0

    /**
     * Whole-zoom delta emitted by the drawn zoom in/out buttons. A whole step lands
     * exactly on every zoom level.
     */
    const val ZOOM_BUTTON_STEP = 1.0

    /**
     * Converts an Android scale factor to a total-zoom delta: doubling the span adds one
     * zoom level. Returns 0 for degenerate factors so a malformed gesture can only be a
     * no-op, never a jump to a clamp.
     */
    fun zoomDeltaForScale(scaleFactor: Float): Double {
        // Base-2 log: a factor of 2.0 gives +1.0, 0.5 gives -1.0, and 1.0 gives 0.
        val factor = scaleFactor.toDouble()
        if (!factor.isFinite() || factor <= 0.0) return 0.0
        return ln(factor) / ln(2.0)
    }

    /** Whether a gesture carries a usable focus (negative coordinate = not produced). */
    fun hasFocus(focusX: Float, focusY: Float): Boolean =
        focusX >= 0f && focusY >= 0f && focusX.isFinite() && focusY.isFinite()

    /**
     * Keeps any summed zoom within z5..z19, e.g. 18.6 plus one button step gives 19.0.
     */
    fun clampZoom(zoom: Double): Double = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
}
