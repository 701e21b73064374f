package com.velvenix.liveev.car

/**
 * The call seam between the car side and the phone-direction pipe. The production
 * implementation is [CarPhoneDirections]; [NONE] is an inert stand-in.
 */
interface CarPhoneDirectionsPort {
    /**
     * Forward the service's navigation bundle: `activeTrip` and `guidance`.
     */
    fun publishService(
        tripId: String,
        eventSequence: Long,
        activeTrip: Map<*, *>,
        guidance: Map<*, *>,
    )

    /**
     * Drop the trip's direction and withdraw the phone's request handlers.
     */
    fun clearService(tripId: String?)

    /**
     * Forward a reroute state; `retryInSeconds` is optional.
     */
    fun rerouteState(state: String, retryInSeconds: Int?)

    /**
     * Every member of NONE returns Unit and keeps no state, so calls through it have no effect and
     * never throw.
     */
    companion object {
        /** Does nothing. */
        val NONE: CarPhoneDirectionsPort = object : CarPhoneDirectionsPort {
            override fun publishService(tripId: String, eventSequence: Long,
                                        activeTrip: Map<*, *>, guidance: Map<*, *>) = Unit
            override fun clearService(tripId: String?) = Unit
            override fun rerouteState(state: String, retryInSeconds: Int?) = Unit
        }
    }
}
