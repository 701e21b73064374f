package com.velvenix.liveev.navmap

/** Identity of a rendered-shape knot: the route epoch and its knot time. */
data class NavC1CornerKnotKey(val routeEpoch: Int, val atMs: Double)
