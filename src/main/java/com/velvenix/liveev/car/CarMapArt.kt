package com.velvenix.liveev.car

/**
 * Cache for app-rendered map images (the destination marker, stop pins,
 * congestion pills). [getOrRequest] asks [source] for a cold key and
 * returns null; the image bytes arrive asynchronously into [source]'s
 * callback and are stored via the [scheduler]. A request not answered
 * within [ANSWER_BUDGET_MS] expires, so the key can be requested again.
 */
internal class CarMapArt(
    private val scheduler: CarScheduler,
    /**
     * (request args, reply callback). The callback is invoked with the image
     * bytes, or null/empty when the renderer couldn't produce them.
     */
    var source: ((Map<String, Any?>, (ByteArray?) -> Unit) -> Unit)? = null,
) {
    // Invoked after an answer is cached, so callers can repaint.
    var onArrived: (() -> Unit)? = null

    /**
     * Only non-empty answers are stored. Failures leave no entry, so the key can be asked for
     * again.
     */
    private val cache = HashMap<String, ByteArray?>()
    /**
     * Maps each key to the token of its one request in flight.
     */
    private val pending = HashMap<String, Int>()
    private var serial = 0

    /** Cached bytes for [key], or null if not yet received/failed. */
    fun get(key: String): ByteArray? = cache[key]

    /**
     * Like [get], but when the key is cold and no request is pending, sends
     * [request] to [source] — once per key until answered or expired.
     * Returns the cached bytes, or null.
     */
    fun getOrRequest(key: String, request: Map<String, Any?>): ByteArray? {
        cache[key]?.let { return it }
        if (pending.containsKey(key)) return null
        // With no source, nothing is marked pending, so a later call can still request.
        val source = this.source ?: return null
        val id = ++serial
        // Each request gets its own token, so a stale timer or reply can
        // only act on the request that created it.
        pending[key] = id
        // The timeout only frees the key. A reply that comes after it finds a different token, or
        // none, and is dropped.
        scheduler.postDelayed({
            if (pending[key] == id) {
                pending.remove(key)
                CarLog.w("[aa] mapArt timeout key=$key")
            }
        }, ANSWER_BUDGET_MS)
        source(request) { bytes ->
            scheduler.post {
                if (pending[key] != id) return@post
                pending.remove(key)
                if (bytes == null || bytes.isEmpty()) {
                    CarLog.w("[aa] mapArt missing key=$key")
                    return@post
                }
                cache[key] = bytes
                CarLog.i("[aa] mapArt ready key=$key bytes=${bytes.size}")
                onArrived?.invoke()
            }
        }
        // A reply given at once is still posted, so this call returns null.
        return null
    }

    fun clear() {
        cache.clear()
        // Clearing pending turns outstanding timers and replies into no-ops. Serial is not reset,
        // so new tokens never match old ones.
        pending.clear()
    }

    companion object {
        const val KIND_DESTINATION = "destination"
        const val KIND_CONGESTION_PILL = "congestionPill"
        const val KIND_STOP = "stop"
        const val DESTINATION_KEY = "destination"
        const val ANSWER_BUDGET_MS = 1500L

        fun theme(dark: Boolean): String = if (dark) "dark" else "light"

        /**
         * For example, "a1" with dark set gives "a1-dark".
         */
        fun pillImageName(labelId: String, dark: Boolean): String =
            "$labelId-${theme(dark)}"

        fun pillRequest(text: String, severity: Int, dark: Boolean, rtl: Boolean): Map<String, Any?> =
            mapOf(
                "kind" to KIND_CONGESTION_PILL,
                "text" to text,
                "severity" to severity,
                "dark" to dark,
                "rtl" to rtl,
            )

        fun destinationRequest(): Map<String, Any?> = mapOf("kind" to KIND_DESTINATION)

        fun stopState(completed: Boolean, customStop: Boolean): String = when {
            // This case is checked first because each of the next two branches would also match
            // it.
            customStop && completed -> "customCompleted"
            customStop -> "custom"
            completed -> "completed"
            else -> "default"
        }

        /**
         * For example, completed and not custom gives "stop-completed".
         */
        fun stopKey(completed: Boolean, customStop: Boolean): String =
            "stop-${stopState(completed, customStop)}"

        fun stopRequest(completed: Boolean, customStop: Boolean): Map<String, Any?> =
            mapOf(
                "kind" to KIND_STOP,
                "completed" to completed,
                "customStop" to customStop,
            )
    }
}
