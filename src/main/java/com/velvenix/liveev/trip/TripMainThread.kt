package com.velvenix.liveev.trip

/** The main thread as the trip classes see it: [AndroidTripMainThread] in the app. */
interface TripMainThread {
    /** True when the caller runs on the main thread. */
    val isCurrent: Boolean

    fun post(work: Runnable)

    fun postDelayed(delayMillis: Long, work: Runnable)
}
