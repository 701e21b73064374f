/*
 * Fixed key names for two record slots, the head, guidance hold and directory.
 */
package com.velvenix.liveev.trip

/** Stable logical native journal segments. */
object ActiveTripJournalNativeKey {
  const val SLOT_A = "liveev.active_trip.v2.record_a"
  const val SLOT_B = "liveev.active_trip.v2.record_b"
  const val HEAD = "liveev.active_trip.v2.head"
  const val GUIDANCE_HOLD = "liveev.active_trip.v2.guidance_hold"
  const val DIRECTORY = "active_trip_journal"

  /**
   * Any value other than "a", including empty, maps to slot B.
   */
  fun slot(value: String): String = if (value == "a") SLOT_A else SLOT_B
}
