// Stand-in for MapLibre's MapLibre entry point. MapLibre's native renderer can't run here, so
// this replaces the SDK's singleton set-up with a plain holder of the context it is given.
package org.maplibre.android

import android.content.Context

/**
 * The MapLibre singleton. [getInstance] creates it on first use and remembers the latest
 * application context it was handed; nothing native is loaded.
 */
class MapLibre private constructor(context: Context) {
    /** The application context from the most recent [getInstance] call. */
    var applicationContext: Context = context.applicationContext ?: context
        private set

    companion object {
        private var instance: MapLibre? = null

        /** Returns the singleton, creating it on the first call. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre {
            val current = instance
            if (current == null) {
                return MapLibre(context).also { instance = it }
            }
            // Each Robolectric test has its own Application, so keep the newest context.
            current.applicationContext = context.applicationContext ?: context
            return current
        }
    }
}
