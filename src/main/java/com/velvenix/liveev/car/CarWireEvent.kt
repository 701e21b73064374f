/*
 * Models the events that reach the car side as a closed set of variants, each carrying a trip
 * session id, a sequence number and a kind string. Pose and Ignored take their kind from the
 * caller, while the other four fix it as a constant. Because the class is sealed, a when over it
 * can match every variant without an else branch.
 */
package com.velvenix.liveev.car

sealed class CarWireEvent {
    abstract val tripSessionId: String
    abstract val eventSequence: Long
    abstract val kind: String

    /**
     * Keeps the raw payload map next to the parsed pose and the optional guidance.
     */
    data class Pose(
        override val tripSessionId: String,
        override val eventSequence: Long,
        override val kind: String,
        val pose: CarServicePose,
        val guidance: CarGuidanceInfo?,
        val payload: Map<*, *>
    ) : CarWireEvent()

    data class RerouteStatus(
        override val tripSessionId: String,
        override val eventSequence: Long,
        val state: String,
        val code: String?,
        val retryInSeconds: Int?
    ) : CarWireEvent() {
        override val kind: String
            get() = "rerouteStatus"
    }

    data class StopContinued(
        override val tripSessionId: String,
        override val eventSequence: Long,
        val activeTrip: CarActiveTrip
    ) : CarWireEvent() {
        override val kind: String
            get() = "stopContinued"
    }

    data class RouteAdopted(
        override val tripSessionId: String,
        override val eventSequence: Long,
        val activeTrip: CarActiveTrip,
        val pose: CarServicePose?
    ) : CarWireEvent() {
        override val kind: String
            get() = "routeAdopted"
    }

    data class RuntimeError(
        override val tripSessionId: String,
        override val eventSequence: Long,
        val code: String,
        val message: String?
    ) : CarWireEvent() {
        override val kind: String
            get() = "runtimeError"
    }

    /**
     * Holds only the identifying fields and the kind it was given, with no payload.
     */
    data class Ignored(
        override val tripSessionId: String,
        override val eventSequence: Long,
        override val kind: String
    ) : CarWireEvent()
}
