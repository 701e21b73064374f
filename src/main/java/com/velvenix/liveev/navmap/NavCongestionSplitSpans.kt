package com.velvenix.liveev.navmap

/**
 * Route congestion spans divided into the part behind and the part ahead.
 */
internal data class NavCongestionSplitSpans(
    val behind: List<NavRouteCongestionSpanMeters>,
    val ahead: List<NavRouteCongestionSpanMeters>
)
