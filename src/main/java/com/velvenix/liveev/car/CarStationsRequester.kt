package com.velvenix.liveev.car

/**
 * Runs the station fetch under the given serial and reports back through
 * the callback.
 */
fun interface CarStationsRequester {
    /** Returns whether the request was issued. */
    fun request(box: CarBounds, zoom: Double, serial: Int, onFailed: (Int) -> Unit): Boolean
}
