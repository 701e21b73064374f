package com.velvenix.liveev.navmap

/** Route span in meters with its [deck] level. */
internal data class NavRouteDeckSpanMeters(val startMeters: Double, val endMeters: Double, val deck: Int)
