package com.velvenix.liveev.trip

import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * At-most-one atomic retirement gate for a singular engine role, plus provenance.
 * @param role Singular coordinator role this registration can occupy.
 * @param messenger Per-engine binary messenger.
 */
class TripEngineRegistration(
    val role: TripEngineRole,
    val sourceToken: String,
    internal val messenger: BinaryMessenger,
    internal val custodyRegistrationToken: String,
) {
    /**
     * isRetired is only a snapshot; the caller that gets true from markRetired is the one that
     * performs the retirement.
     */
    private val retired = AtomicBoolean(false)
    val isRetired: Boolean get() = retired.get()

    /**
     * Flip the retired latch. Never reset.
     *
     * @return `true` only for the first caller.
     */
    internal fun markRetired(): Boolean = retired.compareAndSet(false, true)
}
