package com.velvenix.liveev.car

/**
 * One modal alert: its text, actions, how long it shows, whether it is held, and the callbacks
 * that end it or check that it still applies.
 */
class CarAlertSpec(
    val key: String,
    val title: String,
    val subtitle: String?,
    actions: List<CarAlertAction>,
    val durationMs: Long,
    val held: Boolean,
    /** Max times this alert may be (re)asserted. */
    val maxReshows: Int = Int.MAX_VALUE,
    val onEnd: ((String) -> Unit)? = null,
    val stillHolds: () -> Boolean = { true },
) {
    /** Only the first two actions are kept. */
    val actions: List<CarAlertAction> = actions.take(CarAlertArbiter.MAX_ACTIONS)
}
