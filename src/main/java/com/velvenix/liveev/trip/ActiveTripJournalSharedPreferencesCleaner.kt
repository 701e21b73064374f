/*
 * Clears trip-related Flutter preference keys from a SharedPreferences obtained through the
 * supplied provider, using one editor per call and turning a failed synchronous commit into
 * IOException. Cold launch drops both keys without looking at them. Terminal cleanup always drops
 * the legacy key, but it parses the stored plan's JSON and reads its owner field before deciding
 * whether to remove the plan. It then reports that decision as a disposition.
 */
package com.velvenix.liveev.trip

import android.content.SharedPreferences

import java.io.IOException

/**
 * Android cleanup owner for Flutter convenience preferences. Cold launch removes both the legacy trip
 * key and the open-plan key; terminal cleanup removes the open-plan key only under exact owner
 * ownership and otherwise preserves it.
 */
class ActiveTripJournalSharedPreferencesCleaner(
  private val preferences: () -> SharedPreferences,
) : ActiveTripJournalPreferencesCleaning {
  @Throws(IOException::class)
  override fun clearPersistedSessionForColdLaunch() {
    // The provider is called on each cleanup rather than once at construction.
    val shared = preferences()
    val editor = shared.edit()
    editor.remove(LEGACY_TRIP_KEY)
    editor.remove(PLAN_KEY)
    if (!editor.commit()) throw IOException("$FILE commit() failed")
  }

  @Throws(IOException::class)
  override fun performTerminalCleanup(expectedPlanOwner: String?): ActiveTripPlanDisposition {
    val shared = preferences()
    val editor = shared.edit()
      // A missing plan key and a null expected owner both return early, leaving the plan untouched
      // and unparsed.
      val disposition: ActiveTripPlanDisposition = if (!shared.contains(PLAN_KEY)) {
      ActiveTripPlanDisposition.ALREADY_ABSENT
    } else if (expectedPlanOwner == null) {
      ActiveTripPlanDisposition.NO_SUPERSEDED_OWNER
    } else {
      // Defensive per-key parse: a wrongly typed or malformed value is treated as malformed.
      val raw = try {
        // getString throws ClassCastException when the stored value is not a String.
        shared.getString(PLAN_KEY, null)
      } catch (_: ClassCastException) {
        null
      }
      val payload = raw?.let {
        try {
          TripJson.parse(it)
        } catch (_: TripJson.MalformedJson) {
          null
        }
      }
      // A parse result that is not a JSON object, such as an array or a number, counts as
      // malformed.
      val root = payload as? Map<*, *>
      val owner = root?.get(PLAN_OWNER_KEY)
      if (root == null) {
        ActiveTripPlanDisposition.PRESERVED_MALFORMED
      } else if (
        owner is String &&
        ActiveTripSnapshotValidator.isSaneToken(owner) &&
        owner == expectedPlanOwner
      ) {
        // This is the only branch that removes the plan. For example, stored owner "w1" with
        // expected "w1" removes it, while stored "w2" with expected "w1" ends as
        // PRESERVED_SUCCESSOR.
        editor.remove(PLAN_KEY)
        ActiveTripPlanDisposition.REMOVED_EXACT_OWNER
      } else if (!root.containsKey(PLAN_OWNER_KEY)) {
        ActiveTripPlanDisposition.PRESERVED_OWNERLESS
      } else if (owner is String && ActiveTripSnapshotValidator.isSaneToken(owner)) {
        ActiveTripPlanDisposition.PRESERVED_SUCCESSOR
      } else {
        ActiveTripPlanDisposition.PRESERVED_MALFORMED
      }
    }
    // The legacy key goes on every path, including the preserving ones, in the same commit as any
    // plan removal.
    editor.remove(LEGACY_TRIP_KEY)
    if (!editor.commit()) throw IOException("$FILE commit() failed")
    return disposition
  }

  companion object {
    const val FILE = "FlutterSharedPreferences"
    const val LEGACY_TRIP_KEY = "flutter.liveev.active_route_mode.v1"
    const val PLAN_KEY = "flutter.liveev.open_route_plan.v1"
    const val PLAN_OWNER_KEY = "_open_plan_write_owner"
  }
}
