package com.velvenix.liveev.navmap

/**
 * Zoom window. null bounds = no clamp.
 */
internal data class NavZoomLimits(val minZoom: Double?, val maxZoom: Double?) {
    /**
     * True when neither side has a bound, so nothing would be clamped.
     */
    val isEmpty: Boolean get() = minZoom == null && maxZoom == null

    companion object {
        /** Reads numeric "minZoom"/"maxZoom" from args; null args gives null. */
        fun parse(args: Map<*, *>?): NavZoomLimits? {
            if (args == null) return null
            // Missing or non-numeric values become null bounds, leaving that side unclamped.
            return NavZoomLimits(
                (args["minZoom"] as? Number)?.toDouble(),
                (args["maxZoom"] as? Number)?.toDouble(),
            )
        }
    }
}
