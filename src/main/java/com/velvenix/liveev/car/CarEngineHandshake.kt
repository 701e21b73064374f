/*
 * Tracks whether the engine endpoint is usable, which needs registration and then an accepted
 * handshake. Registering again clears readiness, and a handshake before registration cannot set
 * it. Each event returns the new availability only when it flips, and null otherwise.
 */
package com.velvenix.liveev.car

internal class CarEngineHandshake {
    var registered = false
        private set
    var ready = false
        private set

    val available: Boolean
        get() = registered && ready

    fun onRegistered(): Boolean? = transition {
        registered = true
        ready = false
    }

    fun onHandshake(accepted: Boolean): Boolean? = transition {
        ready = registered && accepted
    }

    fun onUnregistered(): Boolean? = transition {
        registered = false
        ready = false
    }

    /** Returns the new availability when it changed, otherwise null. */
    private inline fun transition(change: () -> Unit): Boolean? {
        val before = available
        change()
        val after = available
        return if (after != before) after else null
    }
}
