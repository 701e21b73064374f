/*
 * Tracks projection connections as numbered leases: each acquire issues a new, higher id, and
 * releasing a live lease drops it; after either change the connected state and newest live lease
 * id go to the sink. The shared instance forwards both to the directions coordinator and the car
 * mirror hub.
 */
package com.velvenix.liveev.link

import com.velvenix.liveev.navmap.NavCarMirrorHub
import com.velvenix.liveev.trip.TripLog

class ProjectionLink(private val sink: (Boolean, Long) -> Unit) {
    private var counter = 0L
    private val leases = mutableSetOf<Long>()

    fun acquire(): Long {
        counter += 1
        leases += counter
        publish("connected")
        return counter
    }

    fun release(lease: Long) {
        // Unknown or already released leases are ignored, so a duplicate release publishes
        // nothing.
        if (!leases.remove(lease)) return
        publish("disconnected")
    }

    val connected: Boolean
        get() = leases.isNotEmpty()

    /** The newest live lease, or 0 when none is held. */
    val governingGeneration: Long
        get() = leases.maxOrNull() ?: 0

    private fun publish(reason: String) {
        // With leases 1 and 2 held, releasing 2 publishes generation 1; then releasing 1 publishes
        // false with 0.
        val generation = governingGeneration
        TripLog.i(
            "[cp-authority] decision=connection reason=$reason generation=$generation leases=${leases.size}",
        )
        sink(connected, generation)
    }

    internal fun resetForTesting() {
        leases.clear()
        counter = 0
    }

    companion object {
        val shared: ProjectionLink by lazy {
            ProjectionLink { connected, generation ->
                PhoneDirectionsCoordinator.shared.setCarConnection(connected, generation)
                NavCarMirrorHub.shared.carScenePresent = connected
            }
        }
    }
}
