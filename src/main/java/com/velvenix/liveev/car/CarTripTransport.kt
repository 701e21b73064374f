package com.velvenix.liveev.car

/**
 * Sends car trip commands to the phone side.
 */
fun interface CarTripTransport {
    /**
     * Sends [method] with [arguments]; [reply] receives the answer.
     */
    fun send(
        method: String,
        arguments: Map<String, Any?>,
        reply: (CarTripReply) -> Unit,
    ): Boolean
}
