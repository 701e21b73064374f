package com.velvenix.liveev.car

/**
 * Tracks the appearance last wanted and the one last accepted, so a style change is sent again
 * until it has been acknowledged.
 */
class CarAppearanceGate(initialDark: Boolean) {
    /** The appearance to (re)send. */
    var desiredDark: Boolean = initialDark
        private set

    /** The appearance last accepted. */
    private var acceptedDark: Boolean? = initialDark

    /** The view was created with [dark]; treat it as both wanted and accepted. */
    fun onViewCreated(dark: Boolean) {
        desiredDark = dark
        acceptedDark = dark
    }

    /**
     * The host appearance changed. Returns whether the style must be pushed: false only when
     * [dark] is already both wanted and accepted.
     */
    fun want(dark: Boolean): Boolean {
        // If dark is already wanted but not yet accepted, this still returns true, so the value is
        // resent until an ack accepts it.
        if (dark == desiredDark && acceptedDark == dark) return false
        desiredDark = dark
        return true
    }

    /** A style order came back answered; [sentDark] is the value that order was sent with. */
    fun onAck(sentDark: Boolean, accepted: Boolean) {
        // A refused ack leaves acceptedDark unchanged, so pending stays true and the next style
        // load reasserts the wanted value.
        if (accepted) acceptedDark = sentDark
    }

    /** A style finished loading; true when the wanted appearance still has to be reasserted. */
    fun onStyleLoaded(): Boolean = acceptedDark != desiredDark

    /** The wanted appearance has not been accepted yet. */
    val pending: Boolean get() = acceptedDark != desiredDark
}
