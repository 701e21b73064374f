package com.velvenix.liveev.navmap

internal data class NavOverviewRouteState(
    val routes: List<DoubleArray>,
    val labels: List<Map<String, Any?>>,
    val congestion: List<DoubleArray> = emptyList(),
) {
    val labelImageNames: Set<String>
        get() = labels.mapNotNullTo(LinkedHashSet()) { it["id"] as? String }
}
