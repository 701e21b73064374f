/*
 * Adapts the process-wide navigation trip authority to the car trip port, turning each authority
 * outcome into a plain Boolean for the caller's callback and logging it. Hold, resume, terminal
 * submission and phone-trip ending all report through onResult from within the authority's own
 * callback. Terminal submissions that are accepted or coalesced arm the shared terminal fences,
 * which the car side reads with authoritativeTerminalTripIds and clears with
 * acknowledgeAuthoritativeTerminals. Phone-led and car-led trips are told apart by whether the
 * live writer's source token starts with UI_SOURCE_PREFIX.
 */
package com.velvenix.liveev.car

import android.os.Handler
import android.os.Looper
import com.velvenix.liveev.trip.LiveEvTripHost
import com.velvenix.liveev.trip.NavigationTripAuthority
import com.velvenix.liveev.trip.NavigationTripExecutorTerminalOutcome
import com.velvenix.liveev.trip.NavigationTripGuidanceActuation
import com.velvenix.liveev.trip.NavigationTripGuidanceHoldReason
import com.velvenix.liveev.trip.NavigationTripGuidanceOutcome
import com.velvenix.liveev.trip.NavigationTripGuidancePhaseObserving
import com.velvenix.liveev.trip.NavigationTripGuidanceTarget
import com.velvenix.liveev.trip.NavigationTripTerminalReason
import com.velvenix.liveev.trip.NavigationTripTerminalSubmission
import com.velvenix.liveev.trip.NavigationTripTerminalCommand

/**
 * [CarTripAuthorityPort] backed by the process [NavigationTripAuthority];
 * terminals it gets accepted arm the authoritative-terminal [fences].
 */
internal class CarNativeTripAuthority(
  private val authority: NavigationTripAuthority = NavigationTripAuthority.shared,
  private val fences: CarAuthoritativeTerminalFences = CarAuthoritativeTerminalFences.shared,
) : CarTripAuthorityPort {

  /** Holds the observer last registered by [observeGuidancePhase]. */
  private var phaseObserver: NavigationTripGuidancePhaseObserving? = null

  init {
    // Runs at construction, so the fences are handed this authority before any port method can arm
    // them.
    fences.observe(authority)
  }

  override fun hold(tripId: String, onResult: (Boolean) -> Unit) {
    // A fresh hold counts as success unless its executor failed, and an already-held trip also
    // counts; a refusal or any other outcome yields false.
    authority.holdGuidanceKeepingRoute(tripId, NavigationTripGuidanceHoldReason.CAR_PLAY_EXIT_PRESS_1) { outcome ->
      val ok = when (outcome) {
        is NavigationTripGuidanceOutcome.Held ->
          outcome.actuation != NavigationTripGuidanceActuation.EXECUTOR_FAILED
        is NavigationTripGuidanceOutcome.AlreadyHeld -> true
        else -> false
      }
      CarLog.i("[aa] authority hold trip=$tripId outcome=${describe(outcome)} ok=$ok")
      onResult(ok)
    }
  }

  override fun resume(tripId: String, onResult: (Boolean) -> Unit) {
    // Only a Resumed outcome whose executor actually ran yields true, so a resume that did not
    // actuate reports false.
    authority.resumeGuidance(tripId) { outcome ->
      val ok = outcome is NavigationTripGuidanceOutcome.Resumed &&
        outcome.actuation == NavigationTripGuidanceActuation.EXECUTOR_RAN
      CarLog.i("[aa] authority resume trip=$tripId outcome=${describe(outcome)} ok=$ok")
      onResult(ok)
    }
  }

  /** The epoch is taken from the published identity when it belongs to [tripId], else 0. */
  override fun submitTerminal(tripId: String, reason: NavigationTripTerminalReason, onResult: (Boolean) -> Unit) {
    // For example, if the current identity is for trip "a" with epoch 7, a terminal for "a"
    // carries 7, while one for "b" carries 0.
    val current = authority.currentIdentity
    val serviceEpoch = if (current != null && current.tripId == tripId) current.serviceEpoch else 0L
    val command = NavigationTripTerminalCommand(
      CarTripClient.newOpaqueId("aa-terminal"),
      tripId,
      serviceEpoch,
      reason,
    )
    authority.submitTerminal(command) { submission ->
      val accepted = submission is NavigationTripTerminalSubmission.Accepted ||
        submission is NavigationTripTerminalSubmission.Coalesced
      // Only accepted or coalesced submissions arm a fence, so a rejected terminal never does.
      if (accepted) {
        fences.arm(tripId)
      }
      // A rejected submission adds ":" and the rejection name to the log line, and every other
      // kind adds nothing.
      val rejection = (submission as? NavigationTripTerminalSubmission.Rejected)
        ?.let { ":" + it.rejection.name } ?: ""
      CarLog.i(
        "[aa] authority terminal trip=$tripId reason=${reason.wire} epoch=$serviceEpoch " +
          "submission=${submission.javaClass.simpleName}$rejection",
      )
      onResult(accepted)
    }
  }

  /**
   * A null trip id is passed on as an empty string, while a null epoch goes through unchanged.
   */
  override fun rejectsTripEvent(tripId: String?, serviceEpoch: Long?): Boolean =
    authority.rejectsTripEvent(tripId ?: "", serviceEpoch)

  override fun authoritativeTerminalTripIds(): List<String> = fences.pending()

  override fun acknowledgeAuthoritativeTerminals(tripIds: List<String>) {
    fences.acknowledge(tripIds)
  }

  /** Mints the pre-trip identity; an identity with the same epoch and lease token is reported as standing. */
  override fun mintPreTripIdentity() {
    // Read before minting so that the new identity can be compared with the one that stood before.
    val previous = authority.currentIdentity
    val identity = authority.mintPreTripIdentity() ?: return
    // For example, a previous identity with epoch 4 and token T followed by a new one with epoch 4
    // and token T logs "standing"; a change in either value, or no previous identity, logs
    // "minted". When minting yields nothing, the method returns without logging.
    val minted = !(
      previous != null &&
        previous.serviceEpoch == identity.serviceEpoch &&
        previous.writerLeaseToken == identity.writerLeaseToken
      )
    CarLog.i(
      "[cp-go] pre-trip identity ${if (minted) "minted" else "standing"} " +
        "epoch=${identity.serviceEpoch} trip=${identity.tripId ?: "none"}",
    )
  }

  override fun clearPreTripIdentity() {
    // Logs only when the authority reports that it cleared something.
    if (authority.clearPreTripIdentity()) {
      CarLog.i("[cp-go] pre-trip identity cleared (plan fenced)")
    }
  }

  /** The unterminated trip whose live writer is the phone UI engine, or null. */
  override fun livePhoneLedTripId(): String? {
    val tripId = authority.currentIdentity?.tripId ?: return null
    val source = authority.liveWriterSourceToken
    // A missing writer token, or one without the UI prefix, means the trip is not phone-led, and a
    // terminated trip is also reported as null.
    if (source == null || !source.startsWith(UI_SOURCE_PREFIX)) return null
    return if (authority.isTerminated(tripId)) null else tripId
  }

  /** The phone UI trip as `(tripId, routeKept)`, or null when nothing is targeted. */
  override fun phoneTripTarget(): Pair<String, Boolean>? {
    val source = authority.liveWriterSourceToken
    if (source != null && source.startsWith(UI_SOURCE_PREFIX)) {
      // Guidance maps to routeKept false and RouteKept to true; any other target, or a writer that
      // is not the UI engine, falls through to null.
      val target = authority.guidanceTarget
      if (target is NavigationTripGuidanceTarget.Guidance) {
        return target.tripId to false
      }
      if (target is NavigationTripGuidanceTarget.RouteKept) {
        return target.tripId to true
      }
    }
    return null
  }

  /** True when the live writer is a phone UI engine still registered with the host. */
  override fun phoneWriterLive(): Boolean {
    val source = authority.liveWriterSourceToken ?: return false
    if (!source.startsWith(UI_SOURCE_PREFIX)) return false
    // The writer counts as live only when the current host lists an engine with exactly this
    // source token, and no host means false.
    return LiveEvTripHost.current?.liveEngines?.any { it.sourceToken == source } == true
  }

  /** Ends the trip through the registered executor, or as a plain terminal when none is registered. */
  override fun endPhoneTrip(tripId: String, reason: NavigationTripTerminalReason, onResult: (Boolean) -> Unit) {
    // Without a registered executor, this falls back to submitTerminal, which also arms the fences
    // when the submission is accepted.
    if (!authority.hasTerminalExecutor(tripId)) {
      CarLog.i("[aa] phoneTrip end trip=$tripId reason=${reason.wire} via=terminal (no executor)")
      submitTerminal(tripId, reason, onResult)
      return
    }
    // Executed, Coalesced and AlreadyTerminal all count as success, so ending a trip that is
    // already terminal reports true.
    authority.submitTerminalThroughRegisteredExecutor(tripId, reason) { outcome ->
      val ok = outcome is NavigationTripExecutorTerminalOutcome.Executed ||
        outcome is NavigationTripExecutorTerminalOutcome.Coalesced ||
        outcome is NavigationTripExecutorTerminalOutcome.AlreadyTerminal
      CarLog.i(
        "[aa] phoneTrip end trip=$tripId reason=${reason.wire} via=executor " +
          "outcome=${outcome.javaClass.simpleName} ok=$ok",
      )
      onResult(ok)
    }
  }

  /** Registers [onChange] to run on the main thread on every guidance phase change. */
  override fun observeGuidancePhase(onChange: () -> Unit) {
    val observer = object : NavigationTripGuidancePhaseObserving {
      override fun navigationTripGuidancePhaseChanged(target: NavigationTripGuidanceTarget) {
        // The change is posted to the main looper, so onChange runs later on the main thread
        // rather than inside the authority's notification; the target is not passed on.
        Handler(Looper.getMainLooper()).post { onChange() }
      }
    }
    phaseObserver = observer
    authority.addGuidancePhaseObserver(observer)
  }

  /** The unterminated trip whose live writer is not the phone UI engine, or null. */
  override fun liveCarLedTripId(): String? {
    val tripId = authority.currentIdentity?.tripId ?: return null
    val source = authority.liveWriterSourceToken ?: return null
    // This mirrors livePhoneLedTripId, except that a UI-prefixed token rules the trip out here.
    if (source.startsWith(UI_SOURCE_PREFIX)) return null
    return if (authority.isTerminated(tripId)) null else tripId
  }

  /**
   * Builds a short log label in which Held and Resumed carry the actuation's wire value and
   * Refused carries the refusal's wire value.
   */
  private fun describe(outcome: NavigationTripGuidanceOutcome): String =
    when (outcome) {
      is NavigationTripGuidanceOutcome.Held -> "held:${outcome.actuation.wire}"
      is NavigationTripGuidanceOutcome.AlreadyHeld -> "alreadyHeld"
      is NavigationTripGuidanceOutcome.Resumed -> "resumed:${outcome.actuation.wire}"
      is NavigationTripGuidanceOutcome.Refused -> "refused:${outcome.refusal.wire}"
    }

  companion object {
    /** Source-token prefix of the phone UI engine's writer. */
    const val UI_SOURCE_PREFIX: String = "engine-ui-"
  }
}
