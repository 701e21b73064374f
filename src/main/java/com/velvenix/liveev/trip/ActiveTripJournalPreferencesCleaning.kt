package com.velvenix.liveev.trip

import java.io.IOException

/**
 * Cleanup of the Flutter convenience preferences, gated on the exact `_open_plan_write_owner`
 * of the open plan.
 */
interface ActiveTripJournalPreferencesCleaning {
  /**
   * Terminal cleanup boundary. Throws (IOException) when the preference changes cannot be durably
   * committed.
   */
  @Throws(IOException::class)
  fun performTerminalCleanup(expectedPlanOwner: String?): ActiveTripPlanDisposition

  /** Cold-launch cleanup; by default a terminal cleanup without an expected plan owner. */
  @Throws(IOException::class)
  fun clearPersistedSessionForColdLaunch() {
    // The disposition is discarded here, so callers learn only of failure, through the thrown
    // IOException.
    performTerminalCleanup(expectedPlanOwner = null)
  }
}
