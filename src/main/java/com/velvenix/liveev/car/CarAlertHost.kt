package com.velvenix.liveev.car

/**
 * What the arbiter needs from its host: whether an alert can be shown, and
 * showing and dismissing alerts by id.
 */
interface CarAlertHost {
    /** An alert may be shown NOW. */
    fun canShow(): Boolean

    /** Build + send the Alert for [spec]; false = showing failed synchronously. */
    fun show(alertId: Int, spec: CarAlertSpec): Boolean

    /**
     * Hides the alert shown under [alertId]. The arbiter calls it only with the id of the showing
     * alert.
     */
    fun dismiss(alertId: Int)
}
