package com.velvenix.liveev.trip

/**
 * Post-send resolver bookkeeping. Tracks each dispatched transport message, keyed by the
 * engine's transport token, so every accepted message completes exactly once:
 *
 * - a settled or rejected message is dropped via [settle];
 * - a retiring engine [failAll]s everything it still has outstanding.
 *
 * Not thread-safe by itself.
 */
internal class OutstandingInvocations {
    private val byToken = HashMap<String, MutableSet<OnceCompletion>>()

    /** Register an accepted in-flight [once] for [token]. */
    fun track(token: String, once: OnceCompletion) {
        // A set per token, so tracking the same once twice leaves one entry and it completes once.
        byToken.getOrPut(token) { mutableSetOf() }.add(once)
    }

    /**
     * Drop a settled (or rejected) [once] from [token]'s set; forgets the token entry when it
     * empties.
     */
    fun settle(token: String, once: OnceCompletion) {
        // An unknown token, such as one already drained by failAll, is a no-op.
        val set = byToken[token] ?: return
        set.remove(once)
        if (set.isEmpty()) {
            byToken.remove(token)
        }
    }

    /**
     * Fail-complete and forget every message still outstanding for [token]; returns how many
     * were failed. Idempotent under races with settlement via [OnceCompletion].
     */
    fun failAll(token: String): Int {
        // The entry is removed before completing, so a racing settle for this token finds nothing
        // and returns.
        val set = byToken.remove(token) ?: return 0
        for (once in set) {
            once.complete(false)
        }
        return set.size
    }
}
