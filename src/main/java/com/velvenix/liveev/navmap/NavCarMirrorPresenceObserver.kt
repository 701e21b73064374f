package com.velvenix.liveev.navmap

/** Receives every car-presence change. */
interface NavCarMirrorPresenceObserver {
    /**
     * Takes no arguments, so observers must re-read presence themselves.
     */
    fun carPresenceChanged()
}
