package com.velvenix.liveev

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Keeps the GPS provider active while at least one holder needs it, by registering
 * a GPS location listener that ignores its updates.
 */
@Suppress("DEPRECATION") // onStatusChanged is deprecated
object HeadUnitGnssWarmth {

    private const val TAG = "LiveEVGnss"
    // Requested update interval for the GPS listener.
    private const val INTERVAL_MS = 1_000L

    private var holders = 0
    private var registered = false

    private val listener = object : LocationListener {
        // No callbacks on purpose: registration is the whole mechanism.
        override fun onLocationChanged(location: Location) {}
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /** Adds a holder and starts updates if they are not running yet. */
    fun hold(context: Context) {
        // The holder is counted even if registration fails, so a later hold retries once
        // permission or the provider is available.
        holders++
        register(context.applicationContext)
    }

    /** Removes a holder and stops updates when the last one leaves. */
    fun release(context: Context) {
        // Floored at zero, so an extra release cannot push the count negative and break later
        // holds.
        holders = maxOf(0, holders - 1)
        if (holders == 0) unregister(context.applicationContext)
    }

    private fun register(context: Context) {
        if (registered || holders == 0) return
        val permission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (permission != PackageManager.PERMISSION_GRANTED) return

        val location = context.getSystemService(LocationManager::class.java) ?: return
        // Without a GPS provider nothing is registered and registered stays false.
        if (LocationManager.GPS_PROVIDER !in location.allProviders) return
        try {
            // A minimum distance of 0 asks for updates whether or not the position changes.
            location.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                INTERVAL_MS,
                0f,
                listener,
                Looper.getMainLooper(),
            )
            // Set only after a successful request, so a refused request leaves the next hold free
            // to try again.
            registered = true
            Log.i(TAG, "warmth on")
        } catch (error: SecurityException) {
            Log.i(TAG, "warmth refused ${error.javaClass.simpleName}")
        } catch (error: IllegalArgumentException) {
            Log.i(TAG, "warmth refused ${error.javaClass.simpleName}")
        }
    }

    private fun unregister(context: Context) {
        if (!registered) return
        // Cleared first, so a failing removeUpdates does not leave the flag blocking a later
        // register.
        registered = false
        context.getSystemService(LocationManager::class.java)?.removeUpdates(listener)
        Log.i(TAG, "warmth off")
    }
}
