package com.velvenix.liveev.navmap

/** Resolved visual state for the route line gradient. */
enum class NavRouteGradientMode { FULL_REMAINING, FULL_TRAVELED, SPLIT }
