package com.velvenix.liveev.car

/**
 * The result feed's state, not only its rows. Surfaces that show station
 * data key their availability claims off [availabilityFresh] and [ready].
 */
data class CarStationFeed(
    val requestSerial: Int,
    val state: String,
    val authority: String,
) {
    /** A fresh verdict: the feed is ready and its authority is authoritative. */
    val availabilityFresh: Boolean
        get() = state == "ready" && authority == "authoritative"
    /** The feed answered at all. */
    val ready: Boolean
        get() = state == "ready"
}
