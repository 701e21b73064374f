package com.velvenix.liveev.car

/**
 * Thin typed shell over a [CarKeyValueStore] for the car's persisted preferences. The retired
 * `recents` / `pendingEndTripId` keys are only kept so [removeRetiredKeys] can find and remove them.
 */
class CarPrefs(private val store: CarKeyValueStore) {

    /** Trip id whose route was kept; empty values are treated as absent. */
    var routeKeptTripId: String?
        get() = store.getString(KEY_ROUTE_KEPT_TRIP)?.takeIf { it.isNotEmpty() }
        set(value) { store.putString(KEY_ROUTE_KEPT_TRIP, value?.takeIf { it.isNotEmpty() }) }

    /**
     * Removes the retired keys if present. Returns true when it actually removed something.
     */
    fun removeRetiredKeys(): Boolean {
        var removed = false
        for (key in RETIRED_KEYS) {
            // Only keys that still hold a value are written, so the result reports real removals
            // and a second call returns false.
            if (store.getString(key) != null) {
                // Writing null is how a key is dropped here, matching the routeKeptTripId setter.
                store.putString(key, null)
                removed = true
            }
        }
        return removed
    }

    companion object {
        const val FILE = "liveev_android_auto"
        const val KEY_ROUTE_KEPT_TRIP = "routeKeptTripId"

        /** Retired keys swept by [removeRetiredKeys]. */
        val RETIRED_KEYS = listOf("recents", "pendingEndTripId")
    }
}
