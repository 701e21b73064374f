/*
 * Holds fixed drawable resource ids for native fallback markers. The vehicle arrow resource and
 * its default logical size are read on their own, apart from the list of style images registered
 * by name.
 */
package com.velvenix.liveev.navmap

import com.velvenix.liveev.R

/**
 * Native fallback marker and vehicle arrow resources, with the style image names and scales
 * under which the markers are registered.
 */
internal object NavFallbackMarkerContract {
    /**
     * Each entry pairs a style image name with the drawable registered under it and the scale used
     * for that registration.
     */
    data class StyleImage(
        val styleName: String,
        val drawableResourceId: Int,
        val scale: Double,
    )

    val vehicleArrowDrawableResourceId = R.drawable.nav_vehicle_arrow
    const val vehicleArrowDefaultLogicalSize = 90.0

    /**
     * Every entry has a distinct style name. The route-start image uses scale 3.0 and every other
     * entry uses 2.0.
     */
    val styleImages =
        listOf(
            StyleImage("nav-destination", R.drawable.nav_destination, scale = 2.0),
            StyleImage("nav-route-start", R.drawable.nav_start, scale = 3.0),
            StyleImage("nav-stop-default", R.drawable.nav_stop_default, scale = 2.0),
            StyleImage("nav-stop-completed", R.drawable.nav_stop_completed, scale = 2.0),
            StyleImage("nav-stop-custom", R.drawable.nav_stop_custom, scale = 2.0),
            StyleImage(
                "nav-stop-customCompleted",
                R.drawable.nav_stop_custom_completed,
                scale = 2.0,
            ),
        )
}
