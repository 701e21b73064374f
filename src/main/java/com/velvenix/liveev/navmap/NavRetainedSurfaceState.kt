/*
 * Holds the last content sent to the map surface so that it can be read back later. Each record
 * call replaces one slot, and each clear call sets its slot to null. The images map is public and
 * mutable, and the other slots can only be written through these calls. Apart from the guidance
 * alternatives, arrays and maps are held by reference, so a caller that mutates them after
 * recording also changes what is retained here.
 */
package com.velvenix.liveev.navmap

/**
 * Retained snapshot of the map surface's content. Array values of guidance
 * alternatives are copied at record time; other content is kept as given.
 */
internal class NavRetainedSurfaceState {
    /**
     * Image name maps to PNG bytes and scale. LinkedHashMap keeps first-insertion order, so
     * re-recording a name replaces its value without moving it.
     */
    val images = LinkedHashMap<String, Pair<ByteArray, Double>>()
    var route: List<DoubleArray>? = null
        private set
    var destination: NavGeoPoint? = null
        private set
    var routeStart: NavGeoPoint? = null
        private set
    var stops: List<Map<*, *>>? = null
        private set
    var overviewRoutes: NavOverviewRouteState? = null
        private set
    var recoveryLine: DoubleArray? = null
        private set
    var rerouteConnector: DoubleArray? = null
        private set
    var markers: Map<String, Any>? = null
        private set
    var guidanceAlternatives: List<Map<*, *>>? = null
        private set
    var routeCongestion: DoubleArray? = null
        private set

    fun recordImage(name: String, png: ByteArray, scale: Double) {
        // An existing entry with the same name is overwritten.
        images[name] = Pair(png, scale)
    }

    fun removeImage(name: String) {
        images.remove(name)
    }

    fun recordRoute(pairs: List<DoubleArray>) {
        route = pairs
    }

    fun recordRouteStart(point: NavGeoPoint) {
        routeStart = point
    }

    fun clearRouteStart() {
        routeStart = null
    }

    fun recordDestination(point: NavGeoPoint) {
        destination = point
    }

    fun clearDestination() {
        destination = null
    }

    fun recordStops(stopList: List<Map<*, *>>) {
        stops = stopList
    }

    fun recordOverviewRoutes(
        routes: List<DoubleArray>,
        labels: List<Map<String, Any>> = emptyList(),
        congestion: List<DoubleArray> = emptyList(),
    ) {
        overviewRoutes = retainedNavOverviewRouteState(
            routes, labels, congestion,
        )
    }

    fun clearOverviewRoutes() {
        overviewRoutes = null
    }

    fun recordRecoveryLine(flat: DoubleArray) {
        recoveryLine = flat
    }

    fun clearRecoveryLine() {
        recoveryLine = null
    }

    fun recordRerouteConnector(flat: DoubleArray) {
        rerouteConnector = flat
    }

    fun clearRerouteConnector() {
        rerouteConnector = null
    }

    fun recordMarkers(payload: Map<String, Any>) {
        markers = payload
    }

    fun recordGuidanceAlternatives(alternatives: List<Map<*, *>>) {
        // Only top-level DoubleArray and ByteArray values are copied; arrays nested inside lists
        // or maps stay shared with the caller. Keys and their order are kept by a LinkedHashMap
        // sized to each alternative.
        guidanceAlternatives = alternatives.map { alternative ->
            LinkedHashMap<Any?, Any?>(alternative.size).apply {
                for ((key, rawValue) in alternative) {
                    put(
                        key,
                        when (rawValue) {
                            is DoubleArray -> rawValue.copyOf()
                            is ByteArray -> rawValue.copyOf()
                            else -> rawValue
                        },
                    )
                }
            }
        }
    }

    fun clearGuidanceAlternatives() {
        guidanceAlternatives = null
    }

    fun recordRouteCongestion(spans: DoubleArray) {
        routeCongestion = spans
    }

    fun clearRouteCongestion() {
        routeCongestion = null
    }
}
