/*
 * Lists the journal head's lifecycle states, each paired with a string wire form.
 */
package com.velvenix.liveev.trip

enum class ActiveTripJournalHeadLifecycleState(val wire: String) {
  ABSENT("absent"),
  ACTIVE("active"),
  END_ATTEMPTED("end-attempted"),
  TOMBSTONED("tombstoned"),
  INVALID("invalid"),
  UNAVAILABLE("unavailable"),
}
