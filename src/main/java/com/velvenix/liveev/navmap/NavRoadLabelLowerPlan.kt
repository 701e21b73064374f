/*
 * Carries the road-label lowering plan that navRoadIdentityLabelLowerPlan computes from the map's
 * layer order.
 */
package com.velvenix.liveev.navmap

/**
 * anchorId is null, with no moves and alreadyOrdered true, when the layer list has no
 * nav-route-casing.
 */
internal data class NavRoadLabelLowerPlan(
    val anchorId: String?,
    val altsPresent: Boolean,
    val moves: List<String>,
    val alreadyOrdered: Boolean,
)
