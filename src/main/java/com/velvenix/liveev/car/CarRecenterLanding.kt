package com.velvenix.liveev.car

/** Where a re-center lands and at what MapLibre zoom; [modeWire] is its wire form. */
data class CarRecenterLanding(val precise: Boolean, val mapLibreZoom: Double) {
    /**
     * Only two wire values exist: "precise" or "approx".
     */
    val modeWire: String get() = if (precise) "precise" else "approx"
}
