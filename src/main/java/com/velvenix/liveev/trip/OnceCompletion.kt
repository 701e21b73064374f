package com.velvenix.liveev.trip

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Once-only completion cell. Several callers may race to complete; whichever fires first
 * completes the transport message, the others observe a no-op.
 *
 * @param completion Delivers the transport completion; invoked at most once across all callers.
 */
internal class OnceCompletion(private val completion: (ran: Boolean) -> Unit) {
    private val done = AtomicBoolean(false)

    /** First caller completes the transport message; later callers observe a no-op. */
    fun complete(ran: Boolean) {
        // compareAndSet lets exactly one concurrent caller win; the flag is never reset, so later
        // `ran` values are dropped.
        if (done.compareAndSet(false, true)) {
            completion(ran)
        }
    }
}
