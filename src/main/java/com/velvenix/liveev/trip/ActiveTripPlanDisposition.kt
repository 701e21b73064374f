package com.velvenix.liveev.trip

/**
 * Outcome of the exact `_open_plan_write_owner` gate applied to the open-plan preference.
 */
enum class ActiveTripPlanDisposition(val wire: String) {
  /**
   * Only REMOVED_EXACT_OWNER means the open-plan key was deleted; every other outcome leaves it as
   * found.
   */
  REMOVED_EXACT_OWNER("removedExactOwner"),
  ALREADY_ABSENT("alreadyAbsent"),
  NO_SUPERSEDED_OWNER("noSupersededOwner"),
  PRESERVED_SUCCESSOR("preservedSuccessor"),
  PRESERVED_MALFORMED("preservedMalformed"),
  PRESERVED_OWNERLESS("preservedOwnerless"),
}
