/*
 * Holds the shared 1,000 ms update interval; only the fused provider on API 31+ gets a
 * quality-based request.
 */
package com.velvenix.liveev.car

import android.location.LocationManager
import android.os.Build

object CarLocationRequestSpec {
    const val INTERVAL_MS = 1_000L

    fun usesQualityRequest(provider: String, sdkInt: Int): Boolean =
        provider == LocationManager.FUSED_PROVIDER && sdkInt >= Build.VERSION_CODES.S
}
