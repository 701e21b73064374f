package com.velvenix.liveev.car

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * The lifecycle the car map view runs under: RESUMED only while the session is started and the
 * host's surface is attached, CREATED otherwise, DESTROYED for good after [destroy].
 */
class CarMapLifecycleOwner : LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    private var sessionStarted = false
    private var surfaceAttached = false
    private var destroyed = false

    override val lifecycle: Lifecycle get() = registry

    init {
        registry.currentState = Lifecycle.State.CREATED
    }

    fun setSessionStarted(started: Boolean) {
        sessionStarted = started
        sync()
    }

    fun setSurfaceAttached(attached: Boolean) {
        surfaceAttached = attached
        sync()
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        registry.currentState = Lifecycle.State.DESTROYED
    }

    private fun sync() {
        // A destroyed lifecycle can't move again.
        if (destroyed) return
        registry.currentState =
            if (sessionStarted && surfaceAttached) Lifecycle.State.RESUMED else Lifecycle.State.CREATED
    }
}
