package com.velvenix.liveev.car

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock

/**
 * Registers for location updates (fused on API 31+ when available, otherwise GPS and network),
 * keeps the most recent fix through [router], and forwards routed fixes to [onFix] on the main
 * thread; every fix except the cached seed also goes to the added consumers.
 */
class CarLocationSource(
    private val context: Context,
    private val onFix: (CarFix) -> Unit,
) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val probe = CarLocationProbe(context)
    /**
     * Called in insertion order; adding the same consumer twice still calls it once.
     */
    private val consumers = LinkedHashSet<(CarFix) -> Unit>()

    /**
     * Every routed fix goes to [onFix]; all but the seed also go to a snapshot of [consumers],
     * so a consumer may add or remove consumers while it is being called.
     */
    private val router = CarFixRouter { fix, kind ->
        onFix(fix)
        if (kind !== CarFixKind.SEED) {
            consumers.toList().forEach { it(fix) }
        }
    }

    fun addConsumer(consumer: (CarFix) -> Unit) { consumers.add(consumer) }
    fun removeConsumer(consumer: (CarFix) -> Unit) { consumers.remove(consumer) }

    val running: Boolean get() = loop.running

    val lastFix: CarFix? get() = router.getLastFix()

    fun acceptSynthetic(fix: CarFix) = router.onSynthetic(fix)

    fun setSyntheticOverride(active: Boolean) = router.setOverride(active)

    /**
     * Either fine or coarse is enough to try registering.
     */
    fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private var loggedRefusal = false

    /**
     * Starts location updates, retrying through [loop] until a registration succeeds. A missing
     * grant logs a stable-prefix line once per outage, and a provider that refuses registration
     * is skipped while the others still deliver. Fixes arrive on the main thread.
     */
    fun start(): Boolean = loop.start()

    /**
     * One synchronous registration attempt, ending in a diagnostic `[aa] loc start` line when
     * the permission is granted; driven by [loop].
     */
    private fun registerProviders(): Boolean {
        if (!hasPermission()) {
            // stable-prefix diagnostic, once per outage; the loop keeps re-attempting
            if (!loggedRefusal) CarLog.i("[aa] loc start refused reason=permission")
            loggedRefusal = true
            return false
        }
        loggedRefusal = false // granted: a future refusal announces itself again
        // On API 31+ fused alone is used when present; otherwise GPS and network, keeping only
        // those the device lists. An empty list makes the attempt fail, and the loop retries.
        val providers =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                LocationManager.FUSED_PROVIDER in manager.allProviders
            ) {
                listOf(LocationManager.FUSED_PROVIDER)
            } else {
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .filter { it in manager.allProviders }
            }
        // Cleared first so a retry reports only what this attempt registered.
        registeredProviders.clear()
        for (provider in providers) {
            try {
                if (CarLocationRequestSpec.usesQualityRequest(provider, Build.VERSION.SDK_INT)) {
                    val request = LocationRequest.Builder(CarLocationRequestSpec.INTERVAL_MS)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .setMinUpdateIntervalMillis(CarLocationRequestSpec.INTERVAL_MS)
                        .build()
                    manager.requestLocationUpdates(provider, request, context.mainExecutor, listener)
                } else {
                    @Suppress("DEPRECATION")
                    manager.requestLocationUpdates(
                        provider,
                        CarLocationRequestSpec.INTERVAL_MS,
                        0f,
                        listener,
                        Looper.getMainLooper(),
                    )
                }
                // Counted as registered once the request returns, even if the seed lookup below
                // throws.
                registeredProviders.add(provider)
                val last = manager.getLastKnownLocation(provider) ?: continue
                @Suppress("DEPRECATION")
                val ageMs = (SystemClock.elapsedRealtimeNanos() - last.elapsedRealtimeNanos) / 1_000_000
                // Seeds only while no fix has been routed yet.
                if (lastFix == null && ageMs in 0..SEED_MAX_AGE_MS) {
                    // no fix yet: seed with a recent cached one, which is not passed to consumers
                    accept(last, seeded = true)
                }
            } catch (e: SecurityException) {
                CarLog.w("[aa] loc provider=$provider refused: ${e.message}")
            } catch (e: IllegalArgumentException) {
                CarLog.w("[aa] loc provider=$provider missing: ${e.message}")
            }
        }
        // One registered provider is enough to count as running.
        val running = registeredProviders.isNotEmpty()
        CarLog.i("[aa] loc start providers=${registeredProviders.joinToString(",")} running=$running")
        if (running) probe.start()
        return running
    }

    // Providers registered by the last attempt, as named in the `[aa] loc start` line.
    private val registeredProviders = mutableListOf<String>()

    private fun accept(location: Location, seeded: Boolean = false) {
        val fix = CarFix(
            location.latitude,
            location.longitude,
            if (location.hasAccuracy()) location.accuracy.toDouble() else null,
            // heading only while the provider reports moving faster than 1 m/s
            if (
                location.hasBearing() && location.hasSpeed() && location.speed > 1f
            ) location.bearing.toDouble() else null,
            // fix time on the elapsed-realtime clock, in ms
            location.elapsedRealtimeNanos / 1_000_000,
            location.time,
            if (location.hasSpeed()) location.speed.toDouble() else null,
            if (location.hasBearing()) location.bearing.toDouble() else null,
            if (location.hasAltitude()) location.altitude else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasSpeedAccuracy())
                location.speedAccuracyMetersPerSecond.toDouble() else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasBearingAccuracy())
                location.bearingAccuracyDegrees.toDouble() else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy())
                location.verticalAccuracyMeters.toDouble() else null,
        )
        // NaN or infinite coordinates are dropped before the probe and the router see them.
        if (!fix.lat.isFinite() || !fix.lng.isFinite()) return
        // accepted provider updates for diagnostics, seed excluded (not a callback yet)
        if (!seeded) probe.onFix(fix)
        router.onReal(fix, seeded)
    }

    // Retries registration until it succeeds; see CarLocationStartLoop.
    private val loop = CarLocationStartLoop(CarMainScheduler()) { registerProviders() }

    // Provider status callbacks are ignored.
    @Suppress("DEPRECATION") // onStatusChanged is deprecated but still overridden
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = accept(location)
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    fun stop() {
        // When the loop was not running, nothing was registered, so updates are not removed. Any
        // pending retry is still cancelled by loop.stop().
        if (!loop.stop()) return
        try {
            // A failure here is swallowed so the probe still stops and the stop line is still
            // logged.
            manager.removeUpdates(listener)
        } catch (e: Exception) {
        }
        probe.stop()
        CarLog.i("[aa] loc stop")
    }

    companion object {
        private const val SEED_MAX_AGE_MS = 120_000L
    }
}
