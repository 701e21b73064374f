package com.velvenix.liveev.navmap

/**
 * The reroute connector is supplied as exactly
 * `[startLat, startLng, endLat, endLng]`, every value must be finite, its
 * endpoints must be geographically valid, and malformed input yields an empty
 * line. Valid input is returned as a copy.
 */
internal fun navRerouteConnectorLineCoordinates(
    values: DoubleArray,
): DoubleArray {
    // Anything but exactly four finite values yields an empty array.
    if (values.size != 4 || values.any { !it.isFinite() }) return DoubleArray(0)
    if (
        !navRerouteConnectorCoordinateIsValid(values[0], values[1]) ||
        !navRerouteConnectorCoordinateIsValid(values[2], values[3])
    ) {
        return DoubleArray(0)
    }
    // The result is copied, so later changes to the input do not reach it.
    return values.copyOf()
}

/**
 * Both bounds are inclusive.
 */
private fun navRerouteConnectorCoordinateIsValid(
    latitude: Double,
    longitude: Double,
): Boolean = latitude in -90.0..90.0 && longitude in -180.0..180.0
