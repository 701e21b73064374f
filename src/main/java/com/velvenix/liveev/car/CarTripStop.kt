/*
 * Builds a CarTripStop from an untyped map payload and returns null if the payload is not a map or
 * if the id or a coordinate is missing, invalid or out of range, instead of throwing.
 */
package com.velvenix.liveev.car

/**
 * A stop of a car trip.
 */
data class CarTripStop(
    val id: String,
    val name: String?,
    val lat: Double,
    val lng: Double,
    val custom: Boolean,
) {
    companion object {
        fun parse(raw: Any?): CarTripStop? {
            val map = raw as? Map<*, *> ?: return null
            val id = CarPayloadValidators.token(map["id"]) ?: return null
            val lat = CarPayloadValidators.finite(map["lat"]) ?: return null
            val lng = CarPayloadValidators.finite(map["lng"]) ?: return null
            // Latitude must lie in -90..90 and longitude in -180..180.
            if (Math.abs(lat) > 90.0 || Math.abs(lng) > 180.0) return null
            // A name that is blank or not a string becomes null.
            val name = (map["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            // Absent or malformed custom counts as false.
            val custom = map["custom"] == true
            return CarTripStop(id, name, lat, lng, custom)
        }
    }
}
