/*
 * Parses a map payload into a congestion label, returning null as soon as any field is missing,
 * blank or rejected by its validator. rtl is true only for ids ending in "-ar".
 */
package com.velvenix.liveev.car

data class CarCongestionLabel(
  val lat: Double,
  val lng: Double,
  val text: String,
  val severity: Int,
  val id: String,
) {
  val rtl: Boolean get() = id.endsWith("-ar")

  companion object {
    fun parse(raw: Any?): CarCongestionLabel? {
      val map = raw as? Map<*, *> ?: return null
      val lat = CarPayloadValidators.finite(map["lat"]) ?: return null
      val lng = CarPayloadValidators.finite(map["lng"]) ?: return null
      val text = (map["text"] as? String)?.takeIf { it.isNotBlank() } ?: return null
      val severity = CarPayloadValidators.strictLong(map["severity"])?.toInt() ?: return null
      val id = CarPayloadValidators.token(map["id"]) ?: return null
      return CarCongestionLabel(lat, lng, text, severity, id)
    }
  }
}
