package com.velvenix.liveev.navmap

import android.util.Log

/**
 * Diagnostic log for the car mirror. An installed sink receives every message; without one,
 * messages go to the platform log.
 */
object NavCarMirrorLog {

    /**
     * Volatile so a sink installed on one thread is seen by loggers on others.
     */
    @Volatile
    var sink: ((String) -> Unit)? = null

    fun i(message: String) {
        // With a sink installed, the platform log is not also written.
        sink?.let { it(message); return }
        // JVM/unit tests have no Android runtime. Keep such sink-less paths silent.
        try {
            Log.i("LiveEVNavMap", message)
        } catch (_: RuntimeException) {
        }
    }
}
