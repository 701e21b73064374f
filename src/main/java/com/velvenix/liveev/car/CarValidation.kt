package com.velvenix.liveev.car

/**
 * Result of validating one decoded platform payload.
 */
sealed class CarValidation {
    /** Delivered: [event] is ready for the engine; [unknownKeys] lists keys that were not recognised. */
    data class Accepted(val event: CarWireEvent, val unknownKeys: List<String>) : CarValidation()

    /** Rejected with [reason], carrying the session and sequence when known. */
    data class Rejected(
        val reason: String,
        val tripSessionId: String?,
        val eventSequence: Long?,
    ) : CarValidation()
}
