/*
 * Binds the foreground port to TripLocationService, passing the held Context with start's door and
 * stop's reason unchanged.
 */
package com.velvenix.liveev.car

import android.content.Context

import com.velvenix.liveev.trip.TripLocationService

/** Production = [TripLocationService]; [CarTripForegroundPort.NONE] for tests. */
class CarTripForeground(private val context: Context) : CarTripForegroundPort {
    override fun start(door: String) = TripLocationService.start(context, door)
    override fun stop(reason: String) = TripLocationService.stop(context, reason)
}
