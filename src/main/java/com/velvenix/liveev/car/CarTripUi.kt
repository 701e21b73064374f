package com.velvenix.liveev.car

/**
 * The car-specific UI surface a trip state machine drives.
 */
interface CarTripUi {
    fun showArrivalAlert(destination: String?)
    fun dismissArrivalAlert()
    fun showArrivalToast(destination: String?)
    /**
     * Default no-op bodies make the reroute, stop and charging-plan hooks optional, so an
     * implementation that does not override them shows nothing for these events.
     */
    fun showRerouteAlert(offline: Boolean, code: String?) {}
    fun dismissRerouteAlert() {}

    /** Arrival alert for stop [stopId] of trip [tripId]. */
    fun showStopAlert(tripId: String, stopId: String, title: String) {}
    fun dismissStopAlert() {}
    fun showChargingPlan() {}
    fun closeChargingPlan() {}

    fun popToRoot()
    fun popToRootAndPushGuidance()

    /** Pop to the root and push the route-preview screen. */
    fun popToRootAndPushPreview()

    /** Open search for [query]. */
    fun openSearch(query: String) {}

    /**
     * Must be implemented; no default body.
     */
    fun sessionResumed(): Boolean

    /** Whether the guidance screen is on top. */
    fun guidanceIsTop(): Boolean

    fun tripChanged()
    fun guidanceChanged()
    fun notice(reason: String)
}
