/*
 * Location keeps running while a session is started or the trip phase needs it.
 */
package com.velvenix.liveev.car

/** Decides whether car location updates keep running. */
object CarLocationKeepAlive {
    /**
     * Either condition alone is enough.
     */
    fun shouldRun(sessionStarted: Boolean, tripPhase: CarTripPhase): Boolean =
        sessionStarted || tripKeepsLocation(tripPhase)

    fun tripKeepsLocation(tripPhase: CarTripPhase): Boolean =
        tripPhase == CarTripPhase.STARTING ||
            tripPhase == CarTripPhase.GUIDANCE ||
            tripPhase == CarTripPhase.ENDING
}
