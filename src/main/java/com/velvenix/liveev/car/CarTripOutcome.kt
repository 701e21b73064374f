/*
 * Holds one trip method call's result. Status and tripSessionId are read from the response map on
 * every access.
 */
package com.velvenix.liveev.car

data class CarTripOutcome(
    val method: CarTripMethod,
    val ok: Boolean,
    val response: Map<*, *>?,
    val errorCode: String?,
) {
    val status: String? get() = response?.get("status") as? String
    val tripSessionId: String? get() = CarPayloadValidators.token(response?.get("tripSessionId"))
}
