/*
 * Turns a raw reroute rejection code into a Kind and each Kind into a string resource;
 * rerouteMessage goes through rerouteKind, so the two always agree.
 */
package com.velvenix.liveev.car

import androidx.annotation.StringRes
import com.velvenix.liveev.R

/** Maps car-service rejection codes to message kinds and strings. */
object CarServiceMessage {

    enum class Kind { OFFLINE, TIMED_OUT, BUSY, EXPIRED, UNAVAILABLE, REROUTE_FAILED }

    fun rerouteKind(rawCode: String?): Kind {
        // The code is trimmed and lowercased, so " RerouteOffline " yields OFFLINE; a null or
        // blank code becomes empty and falls through to REROUTE_FAILED.
        val code = rawCode?.trim()?.lowercase().orEmpty()
        return when {
            code == "rerouteoffline" -> Kind.OFFLINE
            // Branches are tested top down, so a code containing both "timeout" and "inprogress"
            // is TIMED_OUT, not BUSY.
            code.contains("timeout") -> Kind.TIMED_OUT
            code.contains("inprogress") || code.contains("retirementpending") -> Kind.BUSY
            code.startsWith("stale") ||
                code == "scenedetached" ||
                code.startsWith("scenechanged") ||
                code == "commandidreused" -> Kind.EXPIRED
            code == "serviceclosed" || code == "scenenotopen" ||
                code.contains("runtimeunavailable") ||
                code.contains("runtimestream") -> Kind.UNAVAILABLE
            else -> Kind.REROUTE_FAILED
        }
    }

    @StringRes
    fun rerouteMessage(rawCode: String?): Int = when (rerouteKind(rawCode)) {
        Kind.OFFLINE -> R.string.car_routeUpdateOffline
        Kind.TIMED_OUT -> R.string.car_serviceTimedOut
        Kind.BUSY -> R.string.car_serviceBusy
        Kind.EXPIRED -> R.string.car_serviceRequestExpired
        Kind.UNAVAILABLE -> R.string.car_serviceUnavailable
        Kind.REROUTE_FAILED -> R.string.car_routeUpdateFailed
    }
}
