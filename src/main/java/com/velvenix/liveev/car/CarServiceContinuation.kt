package com.velvenix.liveev.car

/**
 * Process-wide slot holding a single retained car-service runtime, so a
 * successor service can take over its trip.
 */
object CarServiceContinuation {
    /** Release reason used by [handOver]. */
    const val REASON_SUCCESSOR = "successor"

    class Retained(
        val tripId: String,
        /** Called with the reason when the runtime is released. */
        val release: (String) -> Unit
    )

    private var retained: Retained? = null

    val active: Boolean get() = retained != null

    val tripId: String? get() = retained?.tripId

    /** Retain [runtime], releasing any previously retained one. */
    fun retain(runtime: Retained) {
        // The previous runtime hears "superseded" before the new one takes the slot.
        if (retained != null) release("superseded")
        retained = runtime
    }

    /** Release the retained runtime for a successor and return its trip id. */
    fun handOver(): String? {
        val runtime = retained ?: return null
        release(REASON_SUCCESSOR)
        return runtime.tripId
    }

    /** Clear the slot and notify the retained runtime, if any. */
    fun release(reason: String) {
        val runtime = retained ?: return
        // The slot is cleared before the callback runs. A callback that re-enters this object sees
        // it empty and cannot be released twice.
        retained = null
        runtime.release(reason)
    }

    /** Unit-test reset only. */
    internal fun resetForTesting() {
        retained = null
    }
}
