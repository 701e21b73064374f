@file:JvmName("NavCarGuidanceLookKt")

package com.velvenix.liveev.navmap

/**
 * The puck is pinned by lead on car display surfaces and on head units.
 */
fun navPinsPuckByLead(
    isReplicationSink: Boolean,
    isServicePhoneCompanion: Boolean,
    isHeadUnit: Boolean,
): Boolean =
    navIsCarDisplaySurface(isReplicationSink, isServicePhoneCompanion) || isHeadUnit

/**
 * Guidance arrow scale: larger on car display surfaces, unscaled elsewhere.
 */
fun navGuidanceArrowDisplayScale(
    isReplicationSink: Boolean,
    isServicePhoneCompanion: Boolean,
): Float =
    if (navIsCarDisplaySurface(isReplicationSink, isServicePhoneCompanion)) 1.4f else 1f

/**
 * A replication sink is a car display unless it is the service phone
 * companion, which is presented like the phone.
 */
fun navIsCarDisplaySurface(
    isReplicationSink: Boolean,
    isServicePhoneCompanion: Boolean,
): Boolean =
    isReplicationSink && !isServicePhoneCompanion
