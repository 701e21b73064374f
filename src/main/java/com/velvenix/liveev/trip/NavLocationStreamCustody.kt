/*
 * Arbitrates location-stream custody between Flutter engines and native browse participants, so
 * that browse and guidance never hold the location stream at the same time. Each Flutter endpoint
 * registers a method channel whose handler forwards calls to handle only while its registration
 * token is still current. In handle, browse leases are granted, and a single guidance handoff is
 * reserved that suspends native browse demands and waits for browse to drain. The reservation then
 * becomes the one guidance lease. Releasing or revoking guidance, or rolling back a handoff,
 * rearms suspended native demands. All state is kept in plain maps that are only touched on the
 * main thread, through assertMain or onMain.
 */
package com.velvenix.liveev.trip

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Named-handler location gateway for every Liveev Flutter engine.
 *
 * Browse leases may coexist only for different UI-engine endpoints. No
 * secondary lease exists inside one endpoint, and a non-UI engine excludes
 * every other browse lease.
 */
class NavLocationStreamCustody(
    private val main: TripMainThread,
    private val newToken: () -> String = { UUID.randomUUID().toString() },
) {
  // The browse count is collapsed to 0 or 1, no matter how many leases or native demands are
  // active.
  data class LeaseCounts(val browse: Int, val guidance: Int)

  // A native demand holds its participant weakly. Once the participant is collected, the demand
  // counts as dead and is removed by discardDeadNativeBrowseDemands. The active flag tells whether
  // it currently occupies the browse domain.
  private class NativeBrowseDemand(
    val endpoint: String,
    val token: String,
    participant: NavigationNativeBrowseParticipant,
  ) {
    private val participantRef = WeakReference(participant)
    val participant: NavigationNativeBrowseParticipant?
      get() = participantRef.get()
    var active = false
  }

  // Being a data class, it lets releaseGuidance match both endpoint and token with a single
  // equality check.
  private data class Lease(val endpoint: String, val token: String)

  // The uiEngine flag lets browseLeaseExcludes allow leases from different UI engines to coexist.
  private class BrowseLease(val token: String, val uiEngine: Boolean)

  private class GuidanceHandoff(
    val endpoint: String,
    val token: String,
    val uiEngine: Boolean,
  ) {
    /**
     * These are deferred awaitBrowseRelease replies. They are answered later, either by
     * completePendingHandoffIfQuiescent or by rollbackPendingHandoff.
     */
    val waiters = ArrayList<MethodChannel.Result>()
  }

  internal class ChannelRegistration(
    val token: String,
    val channel: MethodChannel,
    val uiEngine: Boolean,
  )

  // Keyed by endpoint, so each endpoint holds at most one Flutter browse lease.
  private val browseLeases = linkedMapOf<String, BrowseLease>()
  private var guidanceLease: Lease? = null
  private var pendingGuidanceHandoff: GuidanceHandoff? = null
  internal val channels = HashMap<String, ChannelRegistration>()
  private val nativeBrowseDemands = LinkedHashMap<String, NativeBrowseDemand>()
  // Registering a different participant for an endpoint overwrites this mapping. The older demand
  // stays in nativeBrowseDemands until it is released or collected.
  private val nativeBrowseTokenByEndpoint = HashMap<String, String>()

  /** True only while some Flutter engine holds the location-browse lease. */
  val hasFlutterBrowseLease: Boolean
    get() {
      assertMain()
      // Only Flutter leases count here, so native demands need no sweep first.
      return browseLeases.isNotEmpty()
    }

  /** True while any Flutter lease or native browse demand is active. */
  val hasBrowseLease: Boolean
    get() {
      assertMain()
      // The sweep runs first so that a collected participant still flagged active does not keep
      // the domain reported busy.
      discardDeadNativeBrowseDemands()
      return browseDomainIsActive
    }

  val lifecycleLeaseCounts: LeaseCounts
    get() {
      assertMain()
      discardDeadNativeBrowseDemands()
      // Example: two UI browse leases plus one active native demand still report browse=1.
      return LeaseCounts(
        browse = if (browseDomainIsActive) 1 else 0,
        guidance = if (guidanceLease == null) 0 else 1,
      )
    }

  /**
   * Registers a Liveev-owned native location browse that is suspended whenever
   * Flutter wants, or has transferred into, the single guidance domain.
   */
  fun registerNativeBrowseDemand(
    endpoint: String,
    participant: NavigationNativeBrowseParticipant,
  ): String {
    assertMain()
    discardDeadNativeBrowseDemands()
    // Registering the identical participant object again is idempotent and returns its existing
    // token.
    nativeBrowseTokenByEndpoint[endpoint]?.let { existing ->
      if (nativeBrowseDemands[existing]?.participant === participant) return existing
    }
    val token = newToken()
    // A new demand starts inactive and occupies the browse domain only after activateNativeBrowse
    // succeeds.
    nativeBrowseDemands[token] = NativeBrowseDemand(endpoint, token, participant)
    nativeBrowseTokenByEndpoint[endpoint] = token
    log("custody nativeBrowse registered")
    return token
  }

  /**
   * Marks a registered native browse demand active unless guidance owns or is
   * reserving location custody.
   */
  fun activateNativeBrowse(token: String): Boolean {
    assertMain()
    discardDeadNativeBrowseDemands()
    // A blocked demand stays registered but inactive. rearmNativeBrowseDemands may resume it once
    // guidance ends.
    if (guidanceLease != null ||
      pendingGuidanceHandoff != null
    ) {
      log(
        when {
          guidanceLease != null ->
            "custody nativeBrowse activation blocked=guidance"
          else -> "custody nativeBrowse activation blocked=handoff"
        },
      )
      return false
    }
    val demand = nativeBrowseDemands[token]
    if (demand == null || demand.participant == null) {
      log("custody nativeBrowse activation refused=stale")
      return false
    }
    demand.active = true
    log("custody nativeBrowse activated")
    return true
  }

  /** Releases a native browse demand and completes any waiting handoff. */
  fun releaseNativeBrowseDemand(token: String): Boolean {
    assertMain()
    val demand = nativeBrowseDemands.remove(token)
    if (demand == null) {
      log("custody nativeBrowse release refused=stale")
      return false
    }
    // The endpoint mapping is cleared only if it still points at this token, so releasing a
    // superseded demand leaves its successor's mapping intact.
    if (nativeBrowseTokenByEndpoint[demand.endpoint] == token) {
      nativeBrowseTokenByEndpoint.remove(demand.endpoint)
    }
    log("custody nativeBrowse released")
    // This release may have removed the last active browse holder, which lets deferred
    // awaitBrowseRelease callers proceed.
    completePendingHandoffIfQuiescent()
    return true
  }

  fun register(
    messenger: BinaryMessenger,
    endpoint: String,
    uiEngine: Boolean = false,
  ): String {
    assertMain()
    // Replacing a registration detaches the old handler and revokes every lease and reservation
    // the endpoint held, so the new registration starts with none.
    channels[endpoint]?.let {
      it.channel.setMethodCallHandler(null)
      revokeFlutterEndpointOwnership(endpoint, "registrationReplaced")
    }
    val token = newToken()
    val channel = MethodChannel(messenger, CHANNEL)
    // The handler captures this token. Calls that arrive through a replaced channel see a mismatch
    // and get a stale_registration error.
    channel.setMethodCallHandler { call, result ->
      onMain {
        val current = channels[endpoint]
        if (current?.token != token) {
          log("custody method refused=staleRegistration")
          result.error("stale_registration", "Location custody endpoint retired", null)
          return@onMain
        }
        handle(call, endpoint, uiEngine, result)
      }
    }
    channels[endpoint] = ChannelRegistration(token, channel, uiEngine)
    return token
  }

  // Unlike most entry points, unregister may be called from any thread. The token check stops a
  // late unregister from removing a newer registration.
  fun unregister(endpoint: String, registrationToken: String) {
    onMain {
      val current = channels[endpoint]
      if (current == null || current.token != registrationToken) {
        log("custody unregister refused=stale")
        return@onMain
      }
      channels.remove(endpoint)
      current.channel.setMethodCallHandler(null)
      revokeFlutterEndpointOwnership(
        endpoint,
        "endpointRetired",
      )
    }
  }

  /** Runs [block] right away on the main thread, otherwise posts it there. */
  private inline fun onMain(crossinline block: () -> Unit) {
    if (main.isCurrent) {
      block()
    } else {
      main.post { block() }
    }
  }

  // The endpoint's own handoff is rolled back first. That way, completing another endpoint's
  // handoff after the lease removal cannot answer this endpoint's waiters with success.
  private fun revokeFlutterEndpointOwnership(
    endpoint: String,
    reason: String,
  ) {
    pendingGuidanceHandoff
      ?.takeIf { it.endpoint == endpoint }
      ?.let { rollbackPendingHandoff(reason) }
    // Completion is attempted only when a lease was actually removed.
    if (browseLeases.remove(endpoint) != null) {
      completePendingHandoffIfQuiescent()
    }
    guidanceLease
      ?.takeIf { it.endpoint == endpoint }
      ?.let {
        guidanceLease = null
        rearmNativeBrowseDemands(reason)
      }
  }

  internal fun handle(
    call: MethodCall,
    endpoint: String,
    uiEngine: Boolean,
    result: MethodChannel.Result,
  ) {
    // Every branch answers result immediately, except awaitBrowseRelease, which may park it as a
    // waiter.
    when (call.method) {
      "acquireBrowse" -> {
        // Checks run in a fixed order (guidance, then handoff, then lease exclusivity), which
        // decides the reason reported when more than one applies.
        if (guidanceLease != null) {
          log("custody acquireBrowse refused=guidance")
          result.success(
            linkedMapOf(
              "acquired" to false,
              "reason" to "guidance",
            ),
          )
        } else if (pendingGuidanceHandoff != null) {
          log("custody acquireBrowse refused=handoff")
          result.success(
            linkedMapOf(
              "acquired" to false,
              "reason" to "handoff",
            ),
          )
        } else if (browseLeaseExcludes(endpoint, uiEngine)) {
          log("custody acquireBrowse refused=owned")
          result.success(
            linkedMapOf(
              "acquired" to false,
              "reason" to "owned",
            ),
          )
        } else {
          // Active native demands are not consulted here, so a Flutter lease can be admitted
          // alongside them.
          val token = newToken()
          browseLeases[endpoint] = BrowseLease(token, uiEngine)
          log("custody acquireBrowse admitted")
          result.success(
            linkedMapOf(
              "acquired" to true,
              "leaseToken" to token,
            ),
          )
        }
      }
      "releaseBrowse" -> {
        // A missing or non-map argument yields a null token and is refused. Only the endpoint that
        // holds the lease can release it.
        val token = (call.arguments as? Map<*, *>)?.get("leaseToken") as? String
        if (token != null && browseLeases[endpoint]?.token == token) {
          browseLeases.remove(endpoint)
          log("custody releaseBrowse admitted")
          result.success(true)
          // The releaser's reply is sent before any handoff waiters are answered.
          completePendingHandoffIfQuiescent()
        } else {
          log("custody releaseBrowse refused=stale")
          result.success(false)
        }
      }
      "awaitBrowseRelease" -> {
        if (guidanceLease != null) {
          log("custody awaitBrowseRelease refused=guidance")
          result.success(handoffReply(false, reason = "guidance"))
        } else if (pendingGuidanceHandoff != null) {
          log("custody awaitBrowseRelease refused=reserved")
          result.success(handoffReply(false, reason = "reserved"))
        } else {
          val token = newToken()
          val handoff =
            GuidanceHandoff(
              endpoint,
              token,
              uiEngine,
            )
          // The reservation is installed before native demands are suspended, so
          // activateNativeBrowse is refused while suspension runs. A participant that refuses to
          // suspend stays active and makes this caller wait.
          pendingGuidanceHandoff = handoff
          suspendNativeBrowseDemandsForHandoff()
          discardDeadNativeBrowseDemands()
          // Example: UI engine A asks while UI engine B holds browse. B's lease does not exclude
          // A, so A is admitted at once. If A itself held browse, it would wait instead.
          if (!browseDomainIsActiveFor(handoff)) {
            log("custody awaitBrowseRelease admitted reserved=$token")
            result.success(handoffReply(true, handoffToken = token))
          } else {
            handoff.waiters.add(result)
          }
          // The timer is armed in both outcomes. Comparing tokens keeps a stale timer from rolling
          // back a later reservation.
          main.postDelayed(GUIDANCE_HANDOFF_TIMEOUT_MILLIS) {
            if (pendingGuidanceHandoff?.token == token) {
              rollbackPendingHandoff("timeout")
            }
          }
        }
      }
      "acquireGuidance" -> {
        val token = (call.arguments as? Map<*, *>)?.get("handoffToken") as? String
        val handoff = pendingGuidanceHandoff
        // An empty token is refused here as well as a null one.
        if (token.isNullOrEmpty() ||
          handoff == null ||
          handoff.endpoint != endpoint ||
          handoff.token != token
        ) {
          log("custody acquireGuidance refused=handoff")
          result.success(
            linkedMapOf(
              "acquired" to false,
              "reason" to "handoff",
            ),
          )
        } else {
          discardDeadNativeBrowseDemands()
          // Guidance is granted only if browse is quiet at this moment. A refusal leaves the
          // reservation in place, so the caller may retry until the timeout.
          if (browseDomainIsActiveFor(handoff)) {
            log("custody acquireGuidance refused=browse")
            result.success(
              linkedMapOf(
                "acquired" to false,
                "reason" to "browse",
              ),
            )
          } else if (guidanceLease != null) {
            log("custody acquireGuidance refused=owned")
            result.success(
              linkedMapOf(
                "acquired" to false,
                "reason" to "owned",
              ),
            )
          } else {
            val guidanceToken = newToken()
            // Clearing the reservation makes the pending timeout a no-op.
            pendingGuidanceHandoff = null
            guidanceLease = Lease(endpoint, guidanceToken)
            log("custody acquireGuidance admitted handoff=${handoff.token}")
            result.success(
              linkedMapOf(
                "acquired" to true,
                "leaseToken" to guidanceToken,
              ),
            )
          }
        }
      }
      "cancelGuidanceHandoff" -> {
        val token = (call.arguments as? Map<*, *>)?.get("handoffToken") as? String
        val handoff = pendingGuidanceHandoff
        if (token == null ||
          handoff == null ||
          handoff.endpoint != endpoint ||
          handoff.token != token
        ) {
          log("custody handoff cancel refused=stale")
          result.success(false)
        } else {
          // Rolling back answers any waiters with released=false and rearms native demands.
          rollbackPendingHandoff("callerCancelled")
          result.success(true)
        }
      }
      "releaseGuidance" -> {
        val token = (call.arguments as? Map<*, *>)?.get("leaseToken") as? String
        val current = guidanceLease
        // Equality requires the same endpoint as well as the token.
        if (token != null && current == Lease(endpoint, token)) {
          guidanceLease = null
          log("custody releaseGuidance admitted")
          result.success(true)
          rearmNativeBrowseDemands("guidanceReleased")
        } else {
          log("custody releaseGuidance refused=stale")
          result.success(false)
        }
      }
      else -> result.notImplemented()
    }
  }

  private val browseDomainIsActive: Boolean
    get() = browseLeases.isNotEmpty() ||
      nativeBrowseDemands.values.any { it.active }

  // Example: if B's UI lease exists, UI endpoint A passes, but a non-UI requester is excluded. A
  // non-UI lease excludes every requester. The same endpoint is always excluded, and an empty map
  // excludes nothing.
  private fun browseLeaseExcludes(
    endpoint: String,
    uiEngine: Boolean,
  ): Boolean = browseLeases.any { (leaseEndpoint, lease) ->
    leaseEndpoint == endpoint ||
      !uiEngine ||
      !lease.uiEngine
  }

  // Unlike browseDomainIsActive, leases from other UI engines are ignored for a UI handoff, while
  // any active native demand still counts.
  private fun browseDomainIsActiveFor(
    handoff: GuidanceHandoff,
  ): Boolean = browseLeaseExcludes(handoff.endpoint, handoff.uiEngine) ||
    nativeBrowseDemands.values.any { it.active }

  private fun discardDeadNativeBrowseDemands() {
    // Dead demands are collected into a list first so the map is not modified while it is being
    // iterated.
    val dead = nativeBrowseDemands.values.filter {
      it.participant == null
    }
    for (demand in dead) {
      nativeBrowseDemands.remove(demand.token)
      if (nativeBrowseTokenByEndpoint[demand.endpoint] == demand.token) {
        nativeBrowseTokenByEndpoint.remove(demand.endpoint)
      }
    }
  }

  private fun suspendNativeBrowseDemandsForHandoff() {
    discardDeadNativeBrowseDemands()
    // A snapshot is iterated because participant callbacks run inside the loop and the map must
    // not change underneath it.
    for (demand in nativeBrowseDemands.values.toList()) {
      if (!demand.active) continue
      val participant = demand.participant ?: continue
      // A refused suspension leaves the demand active, which blocks the handoff until that demand
      // is released or the timeout fires.
      if (participant.navigationLocationCustodySuspendBrowse(demand.token)) {
        demand.active = false
        log("custody nativeBrowse suspended")
      } else {
        log("custody nativeBrowse suspend refused")
      }
    }
  }

  private fun completePendingHandoffIfQuiescent() {
    discardDeadNativeBrowseDemands()
    val handoff = pendingGuidanceHandoff ?: return
    // A handoff admitted immediately has no waiters, so nothing is sent here.
    if (browseDomainIsActiveFor(handoff) ||
      handoff.waiters.isEmpty()
    ) {
      return
    }
    // Waiters are copied and cleared before replying, so each waiter is answered exactly once even
    // if a reply re-enters this method.
    val waiters = handoff.waiters.toList()
    handoff.waiters.clear()
    log("custody awaitBrowseRelease admitted")
    waiters.forEach { it.success(handoffReply(true, handoff.token)) }
  }

  private fun rollbackPendingHandoff(reason: String) {
    val handoff = pendingGuidanceHandoff ?: return
    // The reservation is cleared first so that the guard in rearmNativeBrowseDemands lets the
    // rearm proceed.
    pendingGuidanceHandoff = null
    log("custody awaitBrowseRelease rollback=$reason")
    handoff.waiters.forEach {
      it.success(handoffReply(false, reason = reason))
    }
    rearmNativeBrowseDemands(reason)
  }

  // Keys are added only for non-null values. For example, handoffReply(false, reason = "timeout")
  // yields {released=false, reason=timeout}.
  private fun handoffReply(
    released: Boolean,
    handoffToken: String? = null,
    reason: String? = null,
  ): Map<String, Any> =
    buildMap {
      put("released", released)
      handoffToken?.let { put("handoffToken", it) }
      reason?.let { put("reason", it) }
    }

  private fun rearmNativeBrowseDemands(reason: String) {
    // While guidance is held or reserved, demands stay suspended.
    if (guidanceLease != null ||
      pendingGuidanceHandoff != null
    ) {
      return
    }
    discardDeadNativeBrowseDemands()
    for (demand in nativeBrowseDemands.values.toList()) {
      if (demand.active) continue
      val participant = demand.participant ?: continue
      // A participant that declines to resume stays inactive and is tried again on the next rearm.
      if (participant.navigationLocationCustodyResumeBrowse(demand.token)) {
        demand.active = true
        log("custody nativeBrowse rearmed=$reason")
      }
    }
  }

  private fun assertMain() {
    // The check throws IllegalStateException off the main thread.
    check(main.isCurrent) { "NavLocationStreamCustody is main-thread only" }
  }

  internal fun log(message: String) =
    TripLog.i("[lockchain] $message")

  companion object {
    const val CHANNEL = "liveev/navigation_location_stream_custody"
    const val GUIDANCE_HANDOFF_TIMEOUT_MILLIS = 5_000L
    // The shared instance is created lazily on first access and bound to AndroidTripMainThread.
    val shared: NavLocationStreamCustody by lazy {
      NavLocationStreamCustody(AndroidTripMainThread)
    }
  }
}
