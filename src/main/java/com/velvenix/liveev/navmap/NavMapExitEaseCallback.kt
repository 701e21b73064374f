/*
 * Finishes the camera ease started by animateExitToBrowse. Whether it ends or is cancelled, the
 * callback reads the map's current camera, logs tilt, bearing and zoom, then passes a landed flag
 * to NavMapLibreView.handleResolveOnce. It also passes the shared resolved BooleanRef that it
 * holds with the view and the ease.
 */
package com.velvenix.liveev.navmap

import android.util.Log
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapLibreMap

/**
 * lat, lng and zoom are the intended target that onFinish compares against where the camera
 * actually stopped.
 */
internal class NavMapExitEaseCallback(
    private val map: MapLibreMap,
    private val lat: Double,
    private val lng: Double,
    private val zoom: Double,
    private val resolved: Ref.BooleanRef,
    private val view: NavMapLibreView,
    private val ease: NavMapLibreView.TerminalExitEase,
) : MapLibreMap.CancelableCallback {
    /**
     * A cancelled ease always reports landed as false, wherever the camera came to rest.
     */
    override fun onCancel() {
        val pos = map.cameraPosition
        Log.i(
            "LiveEVNavMap",
            "animateExitToBrowse landed=0 cancelled=1 tilt=${pos.tilt} bearing=${pos.bearing} zoom=${pos.zoom}",
        )
        NavMapLibreView.handleResolveOnce(resolved, view, ease, false)
    }

    override fun onFinish() {
        val pos = map.cameraPosition
        val target = pos.target
        // A null camera target counts as not landed. Otherwise NavExitLanding.landed judges the
        // result from the intended and actual position and zoom, together with the current tilt,
        // bearing and padding.
        val landed =
            target != null &&
                NavExitLanding.landed(
                    lat,
                    lng,
                    zoom,
                    target.latitude,
                    target.longitude,
                    pos.zoom,
                    pos.tilt,
                    pos.bearing,
                    pos.padding,
                )
        Log.i(
            "LiveEVNavMap",
            "animateExitToBrowse landed=${if (landed) 1 else 0} tilt=${pos.tilt} bearing=${pos.bearing} zoom=${pos.zoom}",
        )
        NavMapLibreView.handleResolveOnce(resolved, view, ease, landed)
    }
}
