package com.velvenix.liveev.car

/** The host that presents in-drive guidance. */
internal interface CarNavigationHost<in T> {
    /** The guidance stream ended. */
    fun navigationEnded()
    /** Guidance is starting. */
    fun navigationStarted()
    /** Publish the current trip. */
    fun updateTrip(trip: T)
}
