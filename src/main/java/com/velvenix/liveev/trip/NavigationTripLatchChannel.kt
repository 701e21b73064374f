/*
 * Turns terminal latch changes from a NavigationTripAuthority into numbered state maps and pushes
 * them to Flutter engines. After observe, each latch change builds a map, stores it as
 * currentState and invokes latchChanged on every registered channel. Engines can also pull the
 * stored map with requestCurrentLatch. All reads and writes of the channel list, sequence and
 * currentState go through runOnMain, so they happen on the main thread.
 */
package com.velvenix.liveev.trip

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Pushes the shared terminal latch to every registered Flutter engine over a
 * method channel. A new engine that registers mid-trip receives the current
 * latch state right away rather than waiting for the next transition.
 */
class NavigationTripLatchChannel(
    private val main: TripMainThread,
) : NavigationTripTerminalLatchObserving {
    companion object {
        /**
         * Created on first access and bound to the Android main thread.
         */
        val shared: NavigationTripLatchChannel by lazy { NavigationTripLatchChannel(AndroidTripMainThread) }

        const val CHANNEL = "liveev/navigation_trip_latch"
        const val PUSH_METHOD = "latchChanged"

        /**
         * Sequence 0 appears only here, because published changes start at 1.
         */
        private fun initialState(): Map<String, Any?> = linkedMapOf("latched" to false, "sequence" to 0L)
    }

    private class Registration(val messenger: BinaryMessenger, val channel: MethodChannel)

    private val channels = mutableListOf<Registration>()
    private var sequence: Long = 0
    private var currentState: Map<String, Any?> = initialState()

    fun register(messenger: BinaryMessenger, roleLabel: String) {
        // Off the main thread this is posted, so the engine may not be registered yet when the
        // call returns.
        runOnMain {
            val channel = MethodChannel(messenger, CHANNEL)
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "requestCurrentLatch" -> runOnMain { result.success(currentState) }
                    else -> result.notImplemented()
                }
            }
            channels.add(Registration(messenger, channel))
            channel.invokeMethod(PUSH_METHOD, currentState)
            TripLog.i("[trip-latch] register role=$roleLabel seq=${currentState["sequence"]}")
        }
    }

    fun unregister(messenger: BinaryMessenger) {
        runOnMain {
            // Matches messengers by identity and removes every matching entry, so a messenger
            // registered twice is fully dropped. Clearing the handler stops that engine from
            // answering further requestCurrentLatch calls.
            channels.removeAll { registration ->
                if (registration.messenger === messenger) {
                    registration.channel.setMethodCallHandler(null)
                    true
                } else {
                    false
                }
            }
        }
    }

    fun observe(authority: NavigationTripAuthority) {
        authority.addTerminalLatchObserver(this)
    }

    override fun navigationTripTerminalLatchChanged(latch: NavigationTripTerminalLatch?) {
        runOnMain {
            // Wraps back to 1 on overflow so the sequence stays positive.
            sequence = if (sequence == Long.MAX_VALUE) 1L else sequence + 1L
            // A cleared latch produces only these two keys, for example latched false with
            // sequence 4. The trip, phase and reason keys appear only while latched.
            val map = linkedMapOf<String, Any?>(
                "latched" to (latch != null),
                "sequence" to sequence,
            )
            if (latch != null) {
                map["tripId"] = latch.tripId
                map["serviceEpoch"] = latch.serviceEpoch
                map["phase"] = latch.phase.wire
                map["reason"] = latch.reason.wire
            }
            publish(map)
        }
    }

    private fun publish(state: Map<String, Any?>) {
        // The state is stored before pushing, so a later register or requestCurrentLatch sees this
        // map.
        currentState = state
        for (registration in channels) {
            registration.channel.invokeMethod(PUSH_METHOD, state)
        }
        val isLatched = state["latched"] == true
        TripLog.i("[trip-latch] publish latched=$isLatched phase=${state["phase"] ?: "none"} seq=${state["sequence"] ?: -1}")
    }

    internal fun stateForTesting(): Map<String, Any?> = currentState

    private fun runOnMain(block: () -> Unit) {
        // Runs inline when already on the main thread; otherwise it is handed to main.post.
        if (main.isCurrent) {
            block()
        } else {
            main.post(block)
        }
    }
}
