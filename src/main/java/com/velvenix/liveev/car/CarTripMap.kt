package com.velvenix.liveev.car

/**
 * The map surface that car guidance drives.
 */
interface CarTripMap {

    /**
     * Members with `= Unit` bodies are optional hooks; every other member must be implemented by
     * each map.
     */
    val guidanceActive: Boolean

    /** Preview→guidance: route + congestion in. */
    fun enterGuidance(coordinates: DoubleArray, congestion: DoubleArray?)

    /** Installs the guidance route: geometry + congestion in. */
    fun installGuidanceRoute(coordinates: DoubleArray, congestion: DoubleArray?)

    /**
     * Abstract, so every map must handle service poses; guidance and progress may each be null.
     */
    fun applyServicePose(pose: CarServicePose, guidance: CarGuidanceInfo?, progress: Double?)

    /** Phone-relayed guidance summary. */
    fun applyPhoneGuidance(guidance: CarGuidanceInfo?) = Unit

    /** Phone nav's live speed (m/s). */
    fun notePhoneNavSpeed(speedMetersPerSecond: Double?) = Unit

    /** Holds guidance while keeping the route. */
    fun holdGuidanceKeepRoute()

    /** Shows the kept route. */
    fun showRouteKept(coordinates: DoubleArray, congestion: DoubleArray?)

    /** Preview of the candidate routes, with the selected one. */
    fun showPreview(routes: List<CarRouteChoice>, selectedId: String?)

    /** Selects one preview route. */
    fun selectPreviewRoute(routeChoiceId: String)

    /** Clears the route. */
    fun clearRoute()

    /** Resumes following. */
    fun resumeFollow()

    /** Stop-arrival alert presented or released. Default no-op. */
    fun setStopAlertPresented(presented: Boolean) = Unit

    /** Service decoration side channel. Default no-op. */
    fun onDecorations(payload: Map<*, *>) = Unit

    /** Trip alternative rows. Default no-op. */
    fun onTripAlternatives(rows: List<CarAlternativeRow>) = Unit

    /** Planned trip stops and the ids already completed. Default no-op. */
    fun onTripStops(stops: List<CarTripStop>, completedIds: Set<String>) = Unit
}
