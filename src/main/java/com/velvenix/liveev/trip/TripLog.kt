package com.velvenix.liveev.trip

import android.util.Log

/** Log of the trip host, the journal and the trip channels. */
object TripLog {
    const val TAG = "LiveEVTrip"

    /**
     * The sink may be set from any thread.
     */
    @Volatile
    var sink: ((Int, String) -> Unit)? = null

    fun i(message: String) {
        // Read once, so a sink cleared between the check and the call is never invoked as null.
        val local = sink
        if (local != null) local(Log.INFO, message) else Log.i(TAG, message)
    }

    fun w(message: String) {
        val local = sink
        if (local != null) local(Log.WARN, message) else Log.w(TAG, message)
    }
}
