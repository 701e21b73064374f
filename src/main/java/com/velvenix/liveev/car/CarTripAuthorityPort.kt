package com.velvenix.liveev.car

import com.velvenix.liveev.trip.NavigationTripTerminalReason

/**
 * The trip-authority surface the head-unit bridge uses: holding, resuming and ending trips,
 * and the trip identities and terminals around them.
 */
interface CarTripAuthorityPort {

  /**
   * hold, resume and submitTerminal have no default, so every implementation must supply them.
   * Each reports through onResult whether the request was accepted.
   */
  fun hold(tripId: String, onResult: (accepted: Boolean) -> Unit)

  fun resume(tripId: String, onResult: (accepted: Boolean) -> Unit)

  fun submitTerminal(
    tripId: String,
    reason: NavigationTripTerminalReason,
    onResult: (accepted: Boolean) -> Unit,
  )

  /** Mints the car-owned pre-trip id. No-op by default. */
  fun mintPreTripIdentity() {}

  /** Drops the car-held pre-trip identity. No-op by default. */
  fun clearPreTripIdentity() {}

  /** The live car-led trip id, or null. */
  fun liveCarLedTripId(): String? = null

  /** Whether the phone's trip writer is live. True by default. */
  fun phoneWriterLive(): Boolean = true

  /** The live phone-led trip id, or null. */
  fun livePhoneLedTripId(): String? = null

  /** The phone trip to target, paired with a flag, or null when there is none. */
  fun phoneTripTarget(): Pair<String, Boolean>? = null

  /** Ends the phone trip; the default reports failure. */
  fun endPhoneTrip(
    tripId: String,
    reason: NavigationTripTerminalReason,
    onResult: (Boolean) -> Unit,
  ) { onResult(false) }

  /** Trip ids whose authoritative terminals are waiting to be acknowledged. Empty by default. */
  fun authoritativeTerminalTripIds(): List<String> = emptyList()

  /** Acknowledges the authoritative terminals of [tripIds]. No-op by default. */
  fun acknowledgeAuthoritativeTerminals(tripIds: List<String>) {}

  /** Registers an observer for guidance phase changes. No-op by default. */
  fun observeGuidancePhase(onChange: () -> Unit) {}

  /** Whether an event for [tripId] at [serviceEpoch] is rejected. False by default. */
  fun rejectsTripEvent(tripId: String?, serviceEpoch: Long?): Boolean = false

}
