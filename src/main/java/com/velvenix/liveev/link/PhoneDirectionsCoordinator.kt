/*
 * Keeps the phone's selected-route guidance and the service's guidance, decides which one the
 * Flutter UI presents, and pushes the result as a state map over a method channel. Inputs arrive
 * through the public setters, the continuation calls and the guidance-phase observer. Each input
 * first hops onto the main thread, then updates the lease, projection and connection fields, then
 * calls publishCurrent, which rebuilds currentState and sends it to the bound registration.
 * Requests from the UI come back through receiveUIRequest. Delivery serial counters let replies
 * that arrive after a rebind or a newer request be ignored rather than applied.
 */
package com.velvenix.liveev.link

import com.velvenix.liveev.trip.AndroidTripMainThread
import com.velvenix.liveev.trip.NavLocationStreamCustody
import com.velvenix.liveev.trip.NavigationTripAuthority
import com.velvenix.liveev.trip.NavigationTripExecutorTerminalOutcome
import com.velvenix.liveev.trip.NavigationTripGuidancePhaseObserving
import com.velvenix.liveev.trip.NavigationTripGuidanceTarget
import com.velvenix.liveev.trip.NavigationTripTerminalExecutorObserving
import com.velvenix.liveev.trip.NavigationTripTerminalExecutorRegistration
import com.velvenix.liveev.trip.NavigationTripTerminalReason
import com.velvenix.liveev.trip.TripLog
import com.velvenix.liveev.trip.TripMainThread
import com.velvenix.liveev.trip.TripUiDirections
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

/**
 * Phone-side owner of selected-route guidance data and its narrow Car UI seam.
 */
class PhoneDirectionsCoordinator internal constructor(
    internal val main: TripMainThread = AndroidTripMainThread,
    internal val flutterBrowseLeaseHeld: () -> Boolean = { NavLocationStreamCustody.shared.hasFlutterBrowseLease },
    private val channelFactory: (BinaryMessenger) -> MethodChannel = { messenger ->
        MethodChannel(messenger, CHANNEL)
    },
    private val terminalHostFactory: () -> PhoneTerminalHost = {
        AuthorityPhoneTerminalHost(NavigationTripAuthority.shared)
    },
    internal val planRecord: () -> PhonePlanRecord = { PhonePlanRecord.shared },
) : TripUiDirections {
    // One registered UI engine: the messenger it was registered with, the channel built for it,
    // and the uiRegistrationGeneration value at that moment. Registrations are matched by identity
    // (===), not equality.
    internal class UiRegistration(
        val messenger: BinaryMessenger,
        val channel: MethodChannel,
        val generation: Long,
    )

    // A decoded guidance payload. route holds the selectedDirectionsRoute map, and guidance holds
    // the rest of the payload. sourceSequence is eventSequence + 1 for phone payloads and the
    // caller's sequence for service payloads. semanticFingerprint is what exact-replay checks
    // compare.
    internal class Source(
        val tripId: String,
        val routeFingerprint: String,
        val route: Map<String, Any?>,
        val guidance: Map<String, Any?>,
        val sourceSequence: Long,
        val semanticFingerprint: String,
    )

    // Service custody of one trip. connectionGeneration is mutable because a retained continuation
    // moves it to a successor connection in setCarConnection. source is swapped in place when the
    // same trip is renewed. leaseGeneration comes from serviceLeaseMint.
    internal class ServiceLease(
        var connectionGeneration: Long,
        val leaseGeneration: Long,
        var source: Source,
    )

    // A direct-start outcome held until the bound UI answers the resolve call with a Boolean.
    internal class PendingResolution(val requestId: String, val committed: Boolean)

    // Recorded when a service payload fails to decode. It still holds the trip and connection
    // generation, so presentation, terminal routing and later sequence checks treat it as service
    // custody without a route.
    internal class UnavailableServiceProjection(
        val connectionGeneration: Long,
        val tripId: String,
        val sourceSequence: Long,
        val semanticFingerprint: String?,
    )

    /**
     * A phone payload that failed to decode. terminalTripId is the payload's
     * own trip id, if it carried one.
     */
    internal class UnavailablePhoneProjection(
        val tripId: String,
        val terminalTripId: String?,
        val sourceSequence: Long,
        val semanticFingerprint: String?,
    )

    // A retained dismissal request, kept until the bound UI replies with a Boolean. A null
    // routeRevision is logged as car origin and is left out of the certificate sent to the UI.
    internal class PendingPhonePlanDismissal(
        val offerIdentity: String,
        val routeFingerprint: String,
        val destinationPlaceId: String,
        val destinationLabel: String,
        val routeRevision: Int?,
        val destinationLatitude: Double,
        val destinationLongitude: Double,
    )

    // wire is the string published under "phonePresentation".
    private enum class PhonePresentation(val wire: String) {
        NONE("none"),
        STEPS("steps"),
        ROUTE_KEPT("route-kept"),
        SERVICE_NAVIGATION("service-navigation"),
    }

    // The string constants are the method names used on the channel in both directions.
    companion object {
        val shared: PhoneDirectionsCoordinator by lazy { PhoneDirectionsCoordinator() }
        const val CHANNEL: String = "liveev/carplay_phone_directions"
        const val STATE_CHANGED: String = "stateChanged"
        const val REQUEST_CURRENT_STATE: String = "requestCurrentState"
        const val REQUEST_END_GUIDANCE: String = "requestEndGuidance"
        const val REQUEST_ADD_CHARGING_STOP: String = "requestAddChargingStop"
        const val REPORT_TERMINAL_AFFORDANCE: String = "reportTerminalAffordance"
        const val DECLARE_PHONE_PLAN: String = "declarePhonePlan"
        const val WITHDRAW_PHONE_PLAN: String = "withdrawPhonePlan"
        const val REQUEST_CAR_PLAN_PREVIEW_OFFER: String = "requestCarPlanPreviewOffer"
        const val REQUEST_CAR_PLAN_PREVIEW_LIVE: String = "requestCarPlanPreviewLive"
        const val REQUEST_CAR_PLAN_GO: String = "requestCarPlanGo"
        const val DISMISS_CAR_PLAN: String = "dismissCarPlan"
        const val CAR_PLAN_PREVIEW_OFFER_CHANGED: String = "carPlanPreviewOfferChanged"
        const val REQUEST_DISMISS_PHONE_PLAN: String = "requestDismissPhonePlan"
        const val PREPARE_DIRECT_START: String = "prepareDirectCarPlayStart"
        const val RESOLVE_DIRECT_START: String = "resolveDirectCarPlayStart"
        /**
         * If the UI has not answered a prepare call after this many milliseconds,
         * prepareDirectCarPlayStart completes with false.
         */
        const val PREPARE_REPLY_TIMEOUT_MS: Long = 2500L

        /**
         * Encodes the payload as JSON text with sorted keys, hashes it with SHA-256 and returns
         * lowercase hex, two digits per byte. It returns null if any value cannot be encoded. For
         * example, {"b":1,"a":true} and {"a":true,"b":1} both encode as {"a":true,"b":1}, so key
         * order does not change the hash. Int 1 encodes as 1 but Double 1.0 as 1.0, so those two
         * hash differently.
         */
        internal fun semanticFingerprint(payload: Map<String, Any?>): String? {
            val encoded = StringBuilder()
            if (!appendJson(encoded, payload)) return null
            // Each byte is formatted with %02x, so a byte of -1 becomes "ff" and the digest is 64
            // characters long.
            return MessageDigest.getInstance("SHA-256")
                .digest(encoded.toString().toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
        }

        /**
         * Appends one value and returns false to abort the whole encoding; the caller then throws
         * the partial text away by returning null.
         */
        private fun appendJson(output: StringBuilder, value: Any?): Boolean {
            when (value) {
                null -> output.append("null")
                is Boolean -> output.append(if (value) "true" else "false")
                is Int, is Long, is Short, is Byte -> output.append(value.toString())
                is Float -> {
                    // NaN and infinities have no JSON form. A payload containing one gets no
                    // fingerprint, and decodeSource then rejects it.
                    if (!value.isFinite()) return false
                    // A Float is widened before printing, so 0.1f prints as 0.10000000149011612
                    // and hashes differently from the Double 0.1.
                    output.append(value.toDouble().toString())
                }
                is Double -> {
                    if (!value.isFinite()) return false
                    output.append(value.toString())
                }
                is String -> {
                    // Only the quote, the backslash and characters below 0x20 are escaped. All
                    // other characters, including non-ASCII ones, are written as they are and
                    // reach the hash as UTF-8.
                    output.append('"')
                    for (char in value) {
                        when {
                            char == '"' -> output.append("\\\"")
                            char == '\\' -> output.append("\\\\")
                            char.code < 0x20 -> output.append("\\u%04x".format(char.code))
                            else -> output.append(char)
                        }
                    }
                    output.append('"')
                }
                is Map<*, *> -> {
                    // Any non-String key leaves the whole function through the non-local return in
                    // the lambda. Keys are sorted by natural String order, which makes the output
                    // independent of map iteration order.
                    val keys = value.keys.map { key -> key as? String ?: return false }.sorted()
                    output.append('{')
                    for ((index, key) in keys.withIndex()) {
                        if (index > 0) output.append(',')
                        if (!appendJson(output, key)) return false
                        output.append(':')
                        // A key whose value is null is still written, so {"a":null} and {} hash
                        // differently.
                        if (!appendJson(output, value[key])) return false
                    }
                    output.append('}')
                }
                is List<*> -> {
                    // Lists keep their element order; only map keys are sorted.
                    output.append('[')
                    for ((index, element) in value.withIndex()) {
                        if (index > 0) output.append(',')
                        if (!appendJson(output, element)) return false
                    }
                    output.append(']')
                }
                is DoubleArray -> return appendJson(output, value.toList())
                is IntArray -> return appendJson(output, value.toList())
                is LongArray -> return appendJson(output, value.toList())
                else -> return false
            }
            // Reached only after every branch in the when has appended its value.
            return true
        }
    }

    // Every live UI engine, in registration order. The last one is the rebind target when the
    // bound engine leaves.
    private val registrations = mutableListOf<UiRegistration>()
    // Only this registration receives pushes. Other registered engines can still make requests and
    // get answers.
    internal var bound: UiRegistration? = null
    // Changed only by setCarConnection. Service calls carry a connection lease that is compared
    // against connectionGeneration.
    private var carConnected = false
    private var connectionGeneration = 0L
    // Maps a trip id to the connection generation at which its lease was revoked.
    // setServiceGuidance refuses that trip at that lease unless retained custody applies. Entries
    // from other generations are purged on every connection change.
    private val revokedServiceTrips = mutableMapOf<String, Long>()
    // The generation the end handler is leased to. selectedTerminalTarget uses the handler only
    // when this equals the lease's or projection's generation.
    private var endGuidanceConnectionLease: Long? = null
    private var endGuidanceRequestHandler: ((completion: (Boolean) -> Unit) -> Unit)? = null
    // Public and volatile, so it can be assigned from any thread. It is read on the main thread
    // when an add-stop request arrives.
    @Volatile
    var serviceAddChargingStopRequestHandler: ((
        stationId: String,
        tripId: String,
        completion: (Boolean, String?) -> Unit,
    ) -> Unit)? = null

    /** Last authority detail line written to the log. */
    private var lastPublishedAuthorityDetail: String? = null
    // Incremented for each new engine; the value is stored in that engine's UiRegistration.
    private var uiRegistrationGeneration = 0L
    // Pre-incremented when a lease is created, so the first lease gets 1.
    private var serviceLeaseMint = 0L
    // The last decoded phone payload. It is kept while a service lease presents, and cleared on
    // revocation, on a new lease and on a terminal for its trip.
    internal var phone: Source? = null
    internal var unavailableServiceProjection: UnavailableServiceProjection? = null
    internal var unavailablePhoneProjection: UnavailablePhoneProjection? = null
    internal var serviceLease: ServiceLease? = null
    // Set by retainServiceGuidanceAcrossDisconnect. While true, the lease or projection survives a
    // disconnect, migrates to a new connection generation and accepts same-trip calls without a
    // matching lease. It is cleared by a claim, a revocation, a drop or a teardown.
    private var serviceContinuationActive = false
    // Set by handOverServiceContinuation. The next same-trip projection on the retained generation
    // clears it and skips the sequence checks.
    private var handoverAwaitingSuccessor = false
    // The dismissal still waiting for a Boolean reply from the UI. It persists across engines
    // until settled.
    internal var pendingPhonePlanDismissal: PendingPhonePlanDismissal? = null
    // Offer identity whose dismissal is currently awaiting a reply. While it matches the pending
    // offer, deliverPendingPhonePlanDismissal sends nothing new.
    internal var dismissalInFlightOfferIdentity: String? = null
    // Bumped on each delivery, bind, bound-engine unregister and new offer identity. A reply
    // carrying an older value is ignored.
    internal var dismissalDeliverySerial = 0L
    // What a requestCurrentState returns before the first publish has run.
    private var currentState: Map<String, Any?> = linkedMapOf(
        "active" to false,
        "phonePresentation" to PhonePresentation.NONE.wire,
        "carPlayAttached" to false,
        "guidanceActive" to false,
        "serviceCustodyRetained" to false,
        "terminalAddressable" to false,
        "tripId" to "carplay-none",
        "generation" to 0L,
        "eventSequence" to 0L,
        "rerouteState" to "idle",
    )
    // Bumped when the published trip id or route fingerprint changes. If it overflows to a value
    // that is not positive, it becomes 1.
    private var stateGeneration = 0L
    // Bumped on every publish, and also the base for a phone payload's source sequence.
    internal var eventSequence = 0L
    // Fallback trip id, so the state keeps naming the last trip after its guidance is cleared.
    private var lastPublishedTripId = "carplay-none"
    private var lastRouteFingerprint: String? = null
    // The "tripId|routeFingerprint" key of the last route map sent by wireState; null means the
    // next route-bearing state sends the map.
    private var lastSentRouteKey: String? = null
    private var rerouteState = "idle"
    private var rerouteRetryInSeconds: Int? = null
    // The reason for the most recent decodeSource failure, or "none". It is read by the log lines
    // right after a decode.
    internal var lastDecodeFailure: String = "none"
    // Re-entrancy guard. A publishCurrent started while another is running, for example from an
    // observer firing during host() or during the channel call, returns at once and is not queued.
    private var publishInFlight = false

    /** Retained across UI-engine unregister/register; nullable only before host install. */
    private var terminalHost: PhoneTerminalHost? = null
    // Ensures the phase observer is attached only once, on the first publish.
    private var phaseHostBound = false
    // The last target delivered by phaseObserver. It stays Indeterminate until the first callback
    // arrives.
    internal var hostGuidanceTarget: NavigationTripGuidanceTarget =
        NavigationTripGuidanceTarget.Indeterminate

    // A change in terminal executors can flip terminalAddressable, so a state is republished;
    // callbacks arriving off the main thread are posted there first.
    private val executorObserver = object : NavigationTripTerminalExecutorObserving {
        override fun navigationTripTerminalExecutorChanged(
            registration: NavigationTripTerminalExecutorRegistration?,
        ) {
            if (!main.isCurrent) {
                main.post { publishCurrent() }
                return
            }
            publishCurrent()
        }
    }

    // Tracks the host's guidance phase, feeds trip start and end into the plan record, and
    // republishes.
    private val phaseObserver = object : NavigationTripGuidancePhaseObserving {
        override fun navigationTripGuidancePhaseChanged(
            target: NavigationTripGuidanceTarget,
        ) {
            // Reposts the whole callback with its target, so the state change happens only on the
            // main thread.
            if (!main.isCurrent) {
                main.post { navigationTripGuidancePhaseChanged(target) }
                return
            }
            // Witness strings compare only kind and trip id. A repeated target for the same trip
            // therefore does not consume the plan record again.
            val previousWitness = guidanceTargetWitness(hostGuidanceTarget)
            val nextWitness = guidanceTargetWitness(target)
            if (previousWitness != nextWitness) {
                // RouteKept and Guidance consume with "tripStarted" and Terminal with
                // "tripTerminal"; NoTrip and Indeterminate leave the plan record alone.
                when (target) {
                    is NavigationTripGuidanceTarget.RouteKept,
                    is NavigationTripGuidanceTarget.Guidance ->
                        planRecord().consume("tripStarted")
                    is NavigationTripGuidanceTarget.Terminal ->
                        planRecord().consume("tripTerminal")
                    else -> {}
                }
            }
            // A terminal for the phone's own trip clears the retained payload
            // before the same publish, so the UI cannot render another step.
            if (previousWitness != nextWitness &&
                target is NavigationTripGuidanceTarget.Terminal &&
                phone?.tripId == target.tripId
            ) {
                // A Terminal for a different trip leaves the phone payload in place.
                phone = null
                unavailablePhoneProjection = null
                log("phoneCleared", "tripTerminal")
            }
            // Stored before publishing, so phoneHeldRouteKept in publishCurrent sees the new
            // target.
            hostGuidanceTarget = target
            publishCurrent()
        }
    }

    // Read-only view of carConnected for callers outside the class.
    val connected: Boolean
        get() = carConnected

    // A repeat registration of the same messenger is ignored. A new engine is bound at once and
    // replaces the previously bound engine, which stays registered.
    override fun registerUI(messenger: BinaryMessenger) {
        if (!main.isCurrent) { main.post { registerUI(messenger) }; return }
        if (registrations.any { it.messenger === messenger }) return
        uiRegistrationGeneration += 1
        // A UI-engine replacement is lifecycle evidence, not permission to
        // ever replay an old plan into that engine.
        planRecord().withdraw("uiEngineChanged")
        // The handler receives its own registration, so receiveUIRequest can reject calls from an
        // engine that has since been unregistered.
        val registration = UiRegistration(messenger, channelFactory(messenger), uiRegistrationGeneration)
        registration.channel.setMethodCallHandler { call, result ->
            receiveUIRequest(registration, call, result)
        }
        // Added before bind, so the new registration is also the last entry and becomes the rebind
        // target if a later bound engine leaves.
        registrations.add(registration); bind(registration, "register")
    }

    // Unknown messengers are ignored. Removing an engine that is not bound only drops it; removing
    // the bound engine also resets the per-engine delivery state and rebinds.
    override fun unregisterUI(messenger: BinaryMessenger) {
        if (!main.isCurrent) { main.post { unregisterUI(messenger) }; return }
        val registration = registrations.find { it.messenger === messenger } ?: return
        registration.channel.setMethodCallHandler(null); registrations.remove(registration)
        if (bound === registration) {
            bound = null
            // The engine that could act on the preview is gone; its preview
            // must not survive into a successor engine.
            planRecord().withdraw("uiEngineChanged")
            // Forget the in-flight dismissal so a successor gets a fresh delivery.
            dismissalInFlightOfferIdentity = null
            // Invalidates any dismissal reply still pending from the removed engine;
            // settleDismissal compares this serial.
            dismissalDeliverySerial += 1
            // A later resolveDirectCarPlayStart for a prepare answered by the removed engine finds
            // no match and is dropped.
            directStartUiRequestId = null; log("uiChannelUnregistered", "detach")
            // The most recently registered remaining engine becomes bound; with none left, bound
            // stays null and pushes stop.
            registrations.lastOrNull()?.let { bind(it, "rebind") }
        }
    }

    // Order matters: the route key is cleared, then the current state (with its route map) is
    // pushed, then any pending resolution, then a fresh dismissal delivery, then the preview
    // offer.
    private fun bind(registration: UiRegistration, reason: String) {
        bound = registration; log("uiChannelRegistered", reason)
        // A fresh UI engine has a fresh Dart object identity even when the new
        // state is structurally equal to bytes it received before. Re-arm the
        // route payload before pushing that replay.
        lastSentRouteKey = null
        // Because lastSentRouteKey was just cleared, wireState includes the route map in this
        // push.
        registration.channel.invokeMethod(STATE_CHANGED, wireState(currentState)); deliverPendingResolution()
        // A bound successor must be able to rebuild the preview from the
        // already-retained destination, but an old tap must not cross engines.
        dismissalInFlightOfferIdentity = null
        // Makes any reply to a dismissal sent to the previous engine fail the serial check.
        dismissalDeliverySerial += 1
        deliverPendingPhonePlanDismissal()
        // Re-offer it to a successor UI that bound after the push.
        if (planRecord().carPlanPreviewOffer != null) {
            notifyCarPlanPreviewOfferChanged()
        }
    }

    /**
     * Voice-driven availability edge forwarded to the bound UI ("phone
     * already has a plan, preview?"). Native to UI only; the UI never answers it.
     */
    fun notifyCarPlanPreviewOfferChanged() {
        // With no bound UI nothing is sent; bind announces an existing offer later.
        if (!main.isCurrent) { main.post { notifyCarPlanPreviewOfferChanged() }; return }
        val target = bound ?: return
        // The log reason reflects whether an offer exists now; the UI is sent no arguments and
        // must query the offer itself.
        log(CAR_PLAN_PREVIEW_OFFER_CHANGED,
            if (planRecord().carPlanPreviewOffer == null) "retired" else "offered")
        target.channel.invokeMethod(CAR_PLAN_PREVIEW_OFFER_CHANGED, null)
    }

    /**
     * Car Mode's transport-only request to clear the retained phone plan.
     * It is retained here until the bound UI replies with a Boolean.
     */
    fun requestDismissPhonePlan(
        offerIdentity: String,
        routeFingerprint: String,
        destinationPlaceId: String,
        destinationLabel: String,
        routeRevision: Int?,
        destinationLatitude: Double,
        destinationLongitude: Double,
    ) {
        // Reposts with all arguments so that validation and state changes run on the main thread.
        if (!main.isCurrent) { main.post {
            requestDismissPhonePlan(offerIdentity, routeFingerprint, destinationPlaceId,
                destinationLabel, routeRevision, destinationLatitude, destinationLongitude) }; return }
        // Only the identity and fingerprint are trimmed; the place id and label are checked for
        // emptiness as given. For example, an identity of "  " trims to empty and is rejected.
        val identity = offerIdentity.trim()
        val fingerprint = routeFingerprint.trim()
        if (identity.isEmpty() || fingerprint.isEmpty() || destinationPlaceId.isEmpty() ||
            destinationLabel.isEmpty() || !destinationLatitude.isFinite() ||
            !destinationLongitude.isFinite()) {
            log("dismissPlanRejected", "invalidIdentity"); return
        }
        // A new offer identity restarts delivery; a repeat of the same offer
        // keeps any delivery already in flight.
        val existing = pendingPhonePlanDismissal
        // For the same identity the serial is left alone, so a reply already in flight still
        // settles the updated record, because settleDismissal matches by identity.
        if (existing == null || existing.offerIdentity != identity) {
            dismissalInFlightOfferIdentity = null
            dismissalDeliverySerial += 1
        }
        // Replaced even for a repeated identity, so the latest fields are the ones sent on the
        // next delivery.
        pendingPhonePlanDismissal = PendingPhonePlanDismissal(
            offerIdentity = identity,
            routeFingerprint = fingerprint,
            destinationPlaceId = destinationPlaceId,
            destinationLabel = destinationLabel,
            routeRevision = routeRevision,
            destinationLatitude = destinationLatitude,
            destinationLongitude = destinationLongitude,
        )
        log("dismissPlanRetained",
            if (routeRevision == null) "carOrigin" else "phoneOrigin")
        deliverPendingPhonePlanDismissal()
    }

    // Needs both a pending dismissal and a bound UI; otherwise it waits for a later bind,
    // requestCurrentState or new request.
    internal fun deliverPendingPhonePlanDismissal() {
        val pending = pendingPhonePlanDismissal ?: return
        val target = bound ?: return
        // At most one delivery of the same offer is in flight at a time.
        if (dismissalInFlightOfferIdentity == pending.offerIdentity) return
        val certificate = linkedMapOf<String, Any?>(
            "offerIdentity" to pending.offerIdentity,
            "routeFingerprint" to pending.routeFingerprint,
            "destinationPlaceId" to pending.destinationPlaceId,
            "destinationLabel" to pending.destinationLabel,
            "destinationLat" to pending.destinationLatitude,
            "destinationLng" to pending.destinationLongitude,
        )
        // Left out when null; a certificate without routeRevision corresponds to the car-origin
        // case logged above.
        pending.routeRevision?.let { certificate["routeRevision"] = it }
        // The serial is captured for this send. Any later bump, such as a rebind, an unregister, a
        // new identity or another delivery, makes this reply stale.
        dismissalDeliverySerial += 1
        val deliverySerial = dismissalDeliverySerial
        dismissalInFlightOfferIdentity = pending.offerIdentity
        log("dismissPlanForwarded", "retained")
        target.channel.invokeMethod(
            REQUEST_DISMISS_PHONE_PLAN,
            certificate,
            object : MethodChannel.Result {
                // Replies may arrive on another thread, so settlement is posted to the main
                // thread.
                override fun success(result: Any?) {
                    if (!main.isCurrent) {
                        main.post { settleDismissal(deliverySerial, pending, result) }
                        return
                    }
                    settleDismissal(deliverySerial, pending, result)
                }

                // An error or a missing implementation settles with null, which keeps the
                // dismissal pending but clears the in-flight mark so a later trigger re-sends it.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    if (!main.isCurrent) {
                        main.post { settleDismissal(deliverySerial, pending, null) }
                        return
                    }
                    settleDismissal(deliverySerial, pending, null)
                }

                override fun notImplemented() {
                    if (!main.isCurrent) {
                        main.post { settleDismissal(deliverySerial, pending, null) }
                        return
                    }
                    settleDismissal(deliverySerial, pending, null)
                }
            },
        )
    }

    // A Boolean reply clears the pending dismissal: true is logged as applied, false as stale. Any
    // other reply leaves it pending for redelivery.
    internal fun settleDismissal(
        deliverySerial: Long,
        pending: PendingPhonePlanDismissal,
        result: Any?,
    ) {
        // The reply belongs to a superseded delivery.
        if (dismissalDeliverySerial != deliverySerial) return
        // The pending dismissal was settled or replaced by another offer after this send.
        if (pendingPhonePlanDismissal?.offerIdentity != pending.offerIdentity) return
        dismissalInFlightOfferIdentity = null
        val applied = result as? Boolean
        if (applied == null) {
            log("dismissPlanRetained", "missingUIReply")
            return
        }
        pendingPhonePlanDismissal = null
        log("dismissPlanSettled", if (applied) "applied" else "stale")
    }

    // Applies a connection edge to the service lease and to the unavailable projection, then
    // publishes. For example, with a lease at generation 4 and a retained continuation, connecting
    // at 5 moves the lease and end lease to 5. Without a continuation, the same call revokes the
    // lease and records its trip at 4.
    fun setCarConnection(active: Boolean, generation: Long) {
        if (!main.isCurrent) { main.post { setCarConnection(active, generation) }; return }
        // An identical repeat changes nothing and does not publish.
        if (carConnected == active && connectionGeneration == generation) return
        carConnected = active; connectionGeneration = generation
        // Forces the next publish to log its authority detail line even if unchanged.
        lastPublishedAuthorityDetail = null
        // Only revocations made at the new generation survive. An entry made at 3 is removed when
        // the generation becomes 4.
        revokedServiceTrips.entries.removeAll { (_, revokedGeneration) ->
            revokedGeneration != generation
        }
        // A disconnect with a retained continuation keeps the lease at its old generation. A
        // reconnect at the lease's own generation leaves it untouched.
        serviceLease?.let { lease ->
            if (!active) {
                // Without a retained continuation, a disconnect revokes the lease.
                if (!serviceContinuationActive) revokeServiceLease("connectionChanged")
            } else if (lease.connectionGeneration != generation) {
                if (serviceContinuationActive) {
                    lease.connectionGeneration = generation
                    endGuidanceConnectionLease = generation
                    log("continuationMigrated", "successorConnection")
                } else {
                    revokeServiceLease("connectionChanged")
                }
            }
        }
        // Same rules as the lease, except the projection is dropped rather than revoked, so no
        // revokedServiceTrips entry is made.
        unavailableServiceProjection?.let { unavailable ->
            if (!active && !serviceContinuationActive) {
                unavailableServiceProjection = null; endGuidanceConnectionLease = null; endGuidanceRequestHandler = null
            } else if (active && unavailable.connectionGeneration != generation) {
                if (serviceContinuationActive) {
                    // Rebuilt rather than mutated, because the projection's generation is
                    // immutable.
                    unavailableServiceProjection = UnavailableServiceProjection(
                        connectionGeneration = generation,
                        tripId = unavailable.tripId,
                        sourceSequence = unavailable.sourceSequence,
                        semanticFingerprint = unavailable.semanticFingerprint,
                    )
                    endGuidanceConnectionLease = generation
                } else {
                    unavailableServiceProjection = null
                    endGuidanceConnectionLease = null
                    endGuidanceRequestHandler = null
                }
            }
        }
        // Publishes even when nothing but the flags changed, since carPlayAttached and the
        // presentation depend on them.
        log("connection", if (active) "connected" else "disconnected"); publishCurrent()
    }

    // A null payload clears the phone trip. A payload that decodes replaces it. One that fails
    // leaves only an unavailable marker.
    fun setPhoneGuidance(payload: Map<String, Any?>?) {
        if (!main.isCurrent) { main.post { setPhoneGuidance(payload) }; return }
        if (payload == null) {
            phone = null; unavailablePhoneProjection = null; log("phoneCleared", "explicitClear")
        } else {
            // Equals the eventSequence stamped by the publish at the end of this call (when that
            // publish runs and the counter does not wrap), so sourceEventSequence matches that
            // state.
            val nextSequence = eventSequence + 1
            // A null fingerprint makes decodeSource fail with "semanticFingerprint".
            val semanticFingerprint = semanticFingerprint(payload)
            val decoded = decodeSource(payload, nextSequence, semanticFingerprint)
            if (decoded != null) {
                phone = decoded; unavailablePhoneProjection = null
                // publishCurrent prefers service custody, so this phone payload is kept but not
                // shown until the service lease or projection is gone.
                if (serviceLease != null || unavailableServiceProjection != null) {
                    // The phone source is retained, but service guidance keeps
                    // the presentation.
                    log("phoneDeferred", "serviceLeaseLive")
                }
            } else {
                // If the trip id is missing or blank, the marker uses a placeholder id and
                // terminalTripId stays null, so selectedTerminalTarget finds no phone trip to end.
                val latestTripId = payload.cleanToken("tripId", maximumLength = 8_192)
                phone = null
                // Keep an unavailable marker so the UI still sees this phone trip.
                unavailablePhoneProjection = UnavailablePhoneProjection(
                    tripId = latestTripId ?: "phone-projection-unavailable",
                    terminalTripId = latestTripId, sourceSequence = nextSequence,
                    semanticFingerprint = semanticFingerprint)
                // lastDecodeFailure was set by the decodeSource call above.
                log("phoneRejected", "decode:$lastDecodeFailure")
            }
        }
        publishCurrent()
    }

    /**
     * Accepts service guidance only from the current connection, or from a
     * retained continuation of the same trip.
     */
    fun setServiceGuidance(
        connectionLease: Long, tripId: String, sourceSequence: Long,
        activeTrip: Map<*, *>, guidance: Map<*, *>,
    ) {
        // Reposts with all arguments, so every check and state change below runs on the main
        // thread.
        if (!main.isCurrent) { main.post { setServiceGuidance(connectionLease, tripId, sourceSequence, activeTrip, guidance) }; return }
        // During a renderer handoff there may be no current attachment.
        // Exact custody for the same trip is therefore a separate capability,
        // never ambient ownership.
        val exactRetainedCustody = serviceContinuationActive && (
            (serviceLease?.source?.tripId
                ?: unavailableServiceProjection?.tripId) == tripId
        )
        // Otherwise the car must be connected at exactly this lease. For example, when connected
        // at generation 7, a call with lease 6 is rejected with connectionGenerationMismatch.
        if (!exactRetainedCustody &&
            (!carConnected || connectionLease != connectionGeneration)
        ) {
            log("serviceRejected", if (carConnected) "connectionGenerationMismatch"
                else "notConnected"); return
        }
        // The first projection from a handed-over successor on the retained
        // generation skips the sequence checks below.
        val successorProjection = handoverAwaitingSuccessor && exactRetainedCustody &&
            connectionLease == (serviceLease?.connectionGeneration
                ?: unavailableServiceProjection?.connectionGeneration)
        if (successorProjection) {
            handoverAwaitingSuccessor = false
            log("continuationSuccessorProjection", if (carConnected) "attached" else "headless")
        }
        // A retained custody payload arriving on the current attached connection ends the
        // continuation; later calls then need the ordinary lease match.
        if (exactRetainedCustody && carConnected &&
            connectionLease == connectionGeneration
        ) {
            serviceContinuationActive = false
            handoverAwaitingSuccessor = false
            log("continuationClaimed", "rendererAttach")
        }
        // A revocation blocks the same trip at the same lease; a retained custody payload bypasses
        // it.
        if (!exactRetainedCustody &&
            revokedServiceTrips[tripId] == connectionLease
        ) {
            log("serviceRejected", "revokedTrip"); return
        }
        // Non-String keys are dropped. The activeTrip fields are written last and override any
        // same-named guidance keys, even when they are null.
        val merged = guidance.filterKeys { it is String }
            .mapKeys { it.key as String }.toMutableMap()
        merged["tripId"] = tripId
        merged["routeFingerprint"] = activeTrip["routeFingerprint"]
        merged["phoneDirectionsRouteFingerprint"] =
            activeTrip["phoneDirectionsRouteFingerprint"]
        merged["selectedDirectionsRoute"] = activeTrip["selectedDirectionsRoute"]
        // When a routeFingerprint is present, the route map is left out of the hash, so only the
        // fingerprint identifies the route; without one, the map's content counts.
        val semanticFingerprint = semanticFingerprint(
            if (merged["routeFingerprint"] != null)
                merged - "selectedDirectionsRoute"
            else merged,
        )
        // With an unavailable projection at sequence 10, sequence 9 is rejected. Sequence 10 with
        // the same fingerprint is accepted as a replay but changes nothing and does not publish.
        // Sequence 10 with a different fingerprint is rejected. Sequence 11 continues.
        val pendingUnavailable = unavailableServiceProjection
        if (!successorProjection && pendingUnavailable != null &&
            pendingUnavailable.tripId == tripId) {
            if (sourceSequence < pendingUnavailable.sourceSequence) {
                log("serviceRejected", "staleUnavailableProjectionSequence"); return
            }
            if (sourceSequence == pendingUnavailable.sourceSequence) {
                if (semanticFingerprint != null &&
                    semanticFingerprint == pendingUnavailable.semanticFingerprint) {
                    log("serviceReplayAccepted", "exactUnavailableProjection")
                } else {
                    log("serviceRejected", "equalSourceSequenceConflict")
                }
                return
            }
        }
        // The same rules are applied to a live lease for this trip; a successor projection skips
        // them.
        serviceLease?.let { lease ->
            if (!successorProjection && lease.source.tripId == tripId) {
                if (sourceSequence < lease.source.sourceSequence) {
                    log("serviceRejected", "staleSourceSequence"); return
                }
                if (sourceSequence == lease.source.sourceSequence) {
                    // An exact replay of the retained projection is accepted;
                    // a different payload with the same sequence is not.
                    if (semanticFingerprint != null &&
                        semanticFingerprint == lease.source.semanticFingerprint) {
                        log("serviceReplayAccepted", "exactProjection")
                    } else {
                        log("serviceRejected", "equalSourceSequenceConflict")
                    }
                    return
                }
            }
        }
        // The caller's sequence becomes the source sequence; eventSequence is not used here.
        val decoded = decodeSource(
            merged, sourceSequence, semanticFingerprint,
        )
        // The retained lease object stays, but the unavailable projection set below takes
        // precedence in publishCurrent, so no route is presented.
        if (decoded == null) {
            // A same-trip lease survives a malformed replay; any other lease goes.
            val retainedLease = serviceLease?.takeIf { it.source.tripId == tripId }
            if (retainedLease == null) {
                serviceLease = null
            }
            // The projection records the caller's lease, so later clear and end-handler checks
            // compare against it.
            unavailableServiceProjection = UnavailableServiceProjection(
                connectionLease, tripId, sourceSequence, semanticFingerprint,
            )
            phone = null  // Do not reinstate an older optimistic phone source.
            unavailablePhoneProjection = null
            log("serviceRejected", "decode:$lastDecodeFailure"); publishCurrent(); return
        }
        // A successful decode replaces any unavailable marker.
        unavailableServiceProjection = null
        val current = serviceLease
        // Renewal keeps the lease's connection generation and leaseGeneration and replaces only
        // the source.
        if (current != null && current.source.tripId == tripId) {
            current.source = decoded
            log("serviceRenewed", "sameTrip")
        } else {
            // A new trip starts a lease at the caller's lease generation with a freshly minted
            // lease number.
            serviceLease = ServiceLease(
                connectionLease, ++serviceLeaseMint, decoded,
            )
            // On renewal the phone fields are left as they are; only a new lease clears them.
            phone = null; unavailablePhoneProjection = null
            log("serviceAdmitted", "newLease")
        }
        publishCurrent()
    }

    // Stored and published only when the state or the retry value differs from the last one.
    fun setRerouteState(state: String, retryInSeconds: Int?) {
        if (!main.isCurrent) { main.post { setRerouteState(state, retryInSeconds) }; return }
        if (rerouteState == state && rerouteRetryInSeconds == retryInSeconds) return
        rerouteState = state; rerouteRetryInSeconds = retryInSeconds; publishCurrent()
    }

    /**
     * Removes authority only when both the exact connection and, when supplied,
     * the exact trip match. A rejected mismatch intentionally leaves both the
     * projection and the service-owned end sender intact.
     */
    fun clearServiceGuidance(connectionLease: Long, tripId: String? = null) {
        // For example, with a lease for trip "A" at generation 5, clear(5) and clear(5, "A")
        // succeed and clear(5, "B") is rejected. With a retained continuation, clear(4, "A") also
        // succeeds.
        if (!main.isCurrent) { main.post { clearServiceGuidance(connectionLease, tripId) }; return }
        val target = serviceLease?.source?.tripId
            ?: unavailableServiceProjection?.tripId
        val retainedGeneration = serviceLease?.connectionGeneration
            ?: unavailableServiceProjection?.connectionGeneration
        if (target == null || retainedGeneration == null) {
            log("serviceClearIgnored", "noLease"); return
        }
        // Custody teardown requires an explicit trip id; a null tripId never matches here.
        val exactCustodyTeardown = serviceContinuationActive && tripId == target
        val ordinaryTeardown =
            retainedGeneration == connectionLease &&
            (tripId == null || tripId == target)
        if (!exactCustodyTeardown && !ordinaryTeardown) {
            log("serviceClearRejected", "connectionGenerationMismatch"); return
        }
        // With no lease, only an unavailable projection remains; this branch mirrors
        // revokeServiceLease for it, including recording the revoked trip.
        if (serviceLease != null) {
            revokeServiceLease("ended")
        } else {
            serviceContinuationActive = false
            handoverAwaitingSuccessor = false
            unavailableServiceProjection = null
            endGuidanceConnectionLease = null
            endGuidanceRequestHandler = null
            revokedServiceTrips[target] = retainedGeneration
            phone = null
            unavailablePhoneProjection = null
            log("serviceRevoked", "endedUnavailableProjection")
        }
        publishCurrent()
    }

    fun setServiceEndGuidanceRequestHandler(
        connectionLease: Long, handler: (completion: (Boolean) -> Unit) -> Unit,
    ) {
        // Reposts with the handler, so the lease check and the handler swap run on the main
        // thread.
        if (!main.isCurrent) { main.post { setServiceEndGuidanceRequestHandler(connectionLease, handler) }; return }
        // A handler leased to the retained continuation's generation may be set even while the car
        // is disconnected or on another generation.
        val retained = serviceContinuationActive &&
            endGuidanceConnectionLease == connectionLease
        // While detached, an existing retained handler is not replaced, and the call returns
        // without logging.
        if (retained && !carConnected && endGuidanceRequestHandler != null) {
            // A retained handler stays in place while detached.
            return
        }
        // Without retention, the handler must come from the current connected generation.
        if (!retained && (!carConnected || connectionGeneration != connectionLease)) {
            log("endHandlerRejected", "connectionGenerationMismatch")
            return
        }
        // A same-lease replacement still swaps the handler but does not publish, because
        // addressability is unchanged.
        val unchanged = endGuidanceConnectionLease == connectionLease &&
            endGuidanceRequestHandler != null
        endGuidanceConnectionLease = connectionLease
        endGuidanceRequestHandler = handler
        if (!unchanged) {
            // A newly available handler changes terminal addressability.
            log("endHandlerRegistered", "cp")
            publishCurrent()
        }
    }

    fun clearServiceEndGuidanceRequestHandler(
        connectionLease: Long, tripId: String? = null,
    ) {
        // Reposts with its arguments, so the clear and the publish run on the main thread.
        if (!main.isCurrent) { main.post { clearServiceEndGuidanceRequestHandler(connectionLease, tripId) }; return }
        val activeTripId = serviceLease?.source?.tripId
            ?: unavailableServiceProjection?.tripId
        // The call is silently ignored unless it comes from the handler's own lease or names the
        // retained trip during a continuation.
        val sameConnection = endGuidanceConnectionLease == connectionLease
        val exactCustody = serviceContinuationActive &&
            tripId != null && tripId == activeTripId
        if (!sameConnection && !exactCustody) return
        endGuidanceConnectionLease = null
        endGuidanceRequestHandler = null
        log("endHandlerCleared", "cp")
        publishCurrent()
    }

    /**
     * Called by the accepted renderer owner when its detach is a coordinated
     * reconstruction; keeps the exact service lease across the disconnect.
     */
    fun retainServiceGuidanceAcrossDisconnect(
        connectionLease: Long,
        tripId: String,
    ): Boolean {
        // Runs on the calling thread and returns its decision synchronously, unlike most mutators
        // here. For example, with a lease for trip "A" at generation 5, retain(5, "A") returns
        // true and retain(6, "A") returns false.
        val currentTripId = serviceLease?.source?.tripId ?: unavailableServiceProjection?.tripId
        val retainedGeneration = serviceLease?.connectionGeneration
            ?: unavailableServiceProjection?.connectionGeneration
        if (currentTripId != tripId || retainedGeneration != connectionLease) {
            log("continuationRejected", "noExactLease")
            return false
        }
        // End routing stays bound to the connection that authorized the route.
        serviceContinuationActive = true
        // End routing is pinned to the retained generation, which setCarConnection later moves
        // together with the lease.
        endGuidanceConnectionLease = connectionLease
        log("continuationRetained", "rendererDetach")
        publishCurrent()
        return true
    }

    /**
     * Hands a retained continuation of this exact trip to a successor; a
     * continuation of another trip is dropped.
     */
    fun handOverServiceContinuation(tripId: String) {
        // Reposts with the trip id, so the continuation flags change only on the main thread.
        if (!main.isCurrent) { main.post { handOverServiceContinuation(tripId) }; return }
        // Without a retained continuation this call does nothing.
        if (!serviceContinuationActive) return
        val currentTripId = serviceLease?.source?.tripId ?: unavailableServiceProjection?.tripId
        if (currentTripId != tripId) {
            dropContinuation("handoverOtherTrip")
            return
        }
        // The successor has not necessarily bound its renderer yet. Wait for
        // its first exact successor projection or an ordinary terminal.
        endGuidanceRequestHandler = null
        handoverAwaitingSuccessor = true
        rerouteState = "idle"
        rerouteRetryInSeconds = null
        log("continuationHandedOver", "successor")
        publishCurrent()
    }

    /** Releases a retained continuation, if any. */
    fun releaseServiceContinuation(reason: String) {
        // Reposts with the reason, so the continuation is dropped only on the main thread.
        if (!main.isCurrent) { main.post { releaseServiceContinuation(reason) }; return }
        if (serviceContinuationActive) dropContinuation(reason)
    }

    // Unlike revokeServiceLease, this records no revoked trip, keeps the phone payload, and
    // publishes itself.
    private fun dropContinuation(reason: String) {
        serviceContinuationActive = false
        handoverAwaitingSuccessor = false
        log("continuationReleased", reason)
        serviceLease = null
        unavailableServiceProjection = null
        endGuidanceConnectionLease = null
        endGuidanceRequestHandler = null
        rerouteState = "idle"; rerouteRetryInSeconds = null
        publishCurrent()
    }

    /** Must only run on [main]. */
    private fun revokeServiceLease(reason: String) {
        // Does nothing without a lease. It does not publish; the callers in this class publish
        // afterwards.
        val lease = serviceLease ?: return
        serviceContinuationActive = false
        handoverAwaitingSuccessor = false
        serviceLease = null
        unavailableServiceProjection = null
        endGuidanceConnectionLease = null
        endGuidanceRequestHandler = null
        // The trip is blocked at the lease's generation until setCarConnection purges it on a
        // generation change.
        revokedServiceTrips[lease.source.tripId] = lease.connectionGeneration
        // Revocation is terminal ownership for this trip. Do not let the last
        // optimistic phone snapshot silently inherit it.
        phone = null; unavailablePhoneProjection = null; rerouteState = "idle"; rerouteRetryInSeconds = null
        log("serviceRevoked", reason)
    }

    /** Must only run on [main]. */
    private fun host(): PhoneTerminalHost {
        // Created once, lazily. The executor observer is attached only at creation, so it is never
        // added twice.
        terminalHost?.let { return it }
        return terminalHostFactory().also { created ->
            terminalHost = created
            created.addTerminalExecutorObserver(executorObserver)
        }
    }

    // The two ways an end request can be carried out: through the phone host's registered executor
    // for a trip, or through the service's end handler.
    private sealed class TerminalTarget {
        class Phone(
            val host: PhoneTerminalHost,
            val tripId: String,
        ) : TerminalTarget()

        class Service(
            val handler: (completion: (Boolean) -> Unit) -> Unit,
        ) : TerminalTarget()
    }

    /** Service custody takes precedence; otherwise the phone trip's registered executor. */
    private fun selectedTerminalTarget(): TerminalTarget? {
        // For phone trips the car must be connected and the host must have an executor for the
        // trip. For service custody the car must be connected or a continuation retained, and the
        // handler must be leased to the lease's or projection's generation; a lease at 5 with a
        // handler leased to 4 gives null.
        val hasServiceProjection = serviceLease != null || unavailableServiceProjection != null
        if (!hasServiceProjection) {
            if (!carConnected) return null
            val phoneTripId = phone?.tripId
                ?: unavailablePhoneProjection?.terminalTripId
                ?: return null
            val host = host()
            if (!host.hasTerminalExecutor(phoneTripId)) return null
            return TerminalTarget.Phone(host, phoneTripId)
        }
        if (!carConnected && !serviceContinuationActive) return null
        val generation = serviceLease?.connectionGeneration
            ?: unavailableServiceProjection?.connectionGeneration
            ?: return null
        val handler = endGuidanceRequestHandler
        if (endGuidanceConnectionLease != generation || handler == null) {
            // Only a handler leased to the same connection can end the trip.
            return null
        }
        return TerminalTarget.Service(handler)
    }

    // Replies false at once when nothing can end the trip; otherwise the reply waits for the
    // handler's or executor's completion.
    private fun handleEndGuidanceRequest(result: MethodChannel.Result) {
        val target = selectedTerminalTarget()
        if (target == null) {
            log("uiEndRejected", "notAddressable")
            result.success(false)
            return
        }
        when (target) {
            is TerminalTarget.Service -> {
                log("uiEndAccepted", "service")
                // The completion may run on any thread; the reply is posted to the main thread
                // when needed.
                target.handler { accepted ->
                    if (!main.isCurrent) {
                        main.post { result.success(accepted) }
                    } else {
                        result.success(accepted)
                    }
                }
            }
            is TerminalTarget.Phone -> {
                log("uiEndAccepted", "phoneExecutor")
                // Submitted with the phone-companion close reason; the outcome is translated into
                // a Boolean reply.
                target.host.submitTerminalThroughRegisteredExecutor(
                    target.tripId,
                    NavigationTripTerminalReason.PHONE_COMPANION_CLOSE,
                ) { outcome ->
                    if (!main.isCurrent) {
                        main.post { forwardPhoneTerminalOutcome(result, outcome) }
                    } else {
                        forwardPhoneTerminalOutcome(result, outcome)
                    }
                }
            }
        }
    }

    private fun forwardPhoneTerminalOutcome(
        result: MethodChannel.Result,
        outcome: NavigationTripExecutorTerminalOutcome,
    ) {
        // Executed, Coalesced and AlreadyTerminal all count as ended; only Refused replies false,
        // after logging its wire reason.
        when (outcome) {
            is NavigationTripExecutorTerminalOutcome.Executed,
            is NavigationTripExecutorTerminalOutcome.Coalesced,
            is NavigationTripExecutorTerminalOutcome.AlreadyTerminal ->
                result.success(true)
            is NavigationTripExecutorTerminalOutcome.Refused -> {
                log("uiEndRefused", outcome.refusal.wire)
                result.success(false)
            }
        }
    }

    /**
     * Forwards an add-stop request to the service handler only for the
     * current service trip on an attached car.
     */
    private fun handleAddChargingStopRequest(
        arguments: Any?,
        result: MethodChannel.Result,
    ) {
        // A missing or malformed argument map leaves both ids null and gives malformedRequest.
        val request = arguments as? Map<*, *>
        val stationId = request?.cleanToken("stationId", maximumLength = 8_192)
        val tripId = request?.cleanToken("tripId", maximumLength = 8_192)
        val current = serviceLease
        if (stationId == null || tripId == null) {
            log("uiAddStopRejected", "malformed")
            result.success(mapOf("accepted" to false, "code" to "malformedRequest"))
            return
        }
        // Requires an attached car and a live lease for this exact trip; an unavailable projection
        // or a detached continuation gives staleTrip.
        if (!carConnected || current == null || current.source.tripId != tripId) {
            log("uiAddStopRejected", "notThisServiceTrip")
            result.success(mapOf("accepted" to false, "code" to "staleTrip"))
            return
        }
        val handler = serviceAddChargingStopRequestHandler ?: run {
            log("uiAddStopRejected", "noHandler")
            result.success(mapOf("accepted" to false, "code" to "bridgeUnavailable"))
            return
        }
        log("uiAddStopAccepted", "service")
        // The handler's code is passed through unchanged, null included.
        handler(stationId, tripId) { accepted, code ->
            if (!main.isCurrent) {
                main.post { result.success(mapOf("accepted" to accepted, "code" to code)) }
            } else {
                result.success(mapOf("accepted" to accepted, "code" to code))
            }
        }
    }

    /**
     * Logs the UI's end-affordance report; it has no effect on authority.
     */
    private fun logTerminalAffordanceReport(arguments: Any?) {
        // Each field is logged as "none" if absent, as the trimmed string if it is a String of 1
        // to 64 characters, and otherwise as its toString, so 120.5 prints as "120.5" and a longer
        // string prints untrimmed.
        val payload = arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
        fun token(name: String): String {
            val raw = payload[name] ?: return "none"
            return payload.cleanToken(name, maximumLength = 64) ?: raw.toString()
        }
        val event = token("event")
        val source = token("source")
        log("uiEndAffordance", "$event:$source")
        TripLog.i(
            "[cp-authority] uiEndAffordance event=$event source=$source " +
                "sincePointerDownMs=${token("sincePointerDownMs")} " +
                "pointer=${token("pointerX")},${token("pointerY")} " +
                "confirming=${token("confirming")} " +
                "presentation=${token("presentation")} " +
                "trip=${token("tripId")}",
        )
    }

    // Checks run in a fixed order and the first failure is recorded in lastDecodeFailure. For
    // example, a route with one point fails as "pointsCount:1". phoneDirectionsRouteFingerprint is
    // preferred over routeFingerprint, each limited to 256 characters.
    internal fun decodeSource(
        payload: Map<String, Any?>,
        fallbackSequence: Long,
        semanticFingerprint: String?,
    ): Source? {
        if (semanticFingerprint == null) {
            lastDecodeFailure = "semanticFingerprint"
            return null
        }
        val tripId = payload.cleanToken("tripId", maximumLength = 8_192)
        if (tripId == null) {
            lastDecodeFailure = "tripId"
            return null
        }
        val routeFingerprint = payload.cleanToken("phoneDirectionsRouteFingerprint", maximumLength = 256)
            ?: payload.cleanToken("routeFingerprint", maximumLength = 256)
        if (routeFingerprint == null) {
            lastDecodeFailure = "routeFingerprint"
            return null
        }
        // stringMap also rejects a map with any non-String key.
        val route = payload["selectedDirectionsRoute"].stringMap()
        if (route == null) {
            lastDecodeFailure =
                "routeMap:${payload["selectedDirectionsRoute"].safeType()}"
            return null
        }
        val maneuvers = route["maneuvers"] as? List<*>
        if (maneuvers == null) {
            lastDecodeFailure =
                "maneuversContainer:${route["maneuvers"].safeType()}"
            return null
        }
        if (maneuvers.isEmpty()) {
            lastDecodeFailure = "maneuversEmpty"
            return null
        }
        if (maneuvers.any { it.stringMap() == null }) {
            lastDecodeFailure = "maneuverEntry"
            return null
        }
        val routePoints = route["points"] as? List<*>
        if (routePoints == null) {
            lastDecodeFailure = "pointsContainer:${route["points"].safeType()}"
            return null
        }
        if (routePoints.size < 2) {
            lastDecodeFailure = "pointsCount:${routePoints.size}"
            return null
        }
        if (routePoints.any { it.stringMap() == null }) {
            lastDecodeFailure = "pointEntry"
            return null
        }
        // stepIndex is optional, but if present it must be a non-negative whole number that fits
        // in an Int.
        val stepIndex = payload["stepIndex"]
        if (stepIndex != null && guidanceStepIndex(stepIndex) == null) {
            lastDecodeFailure =
                "stepIndex:${payload["stepIndex"].safeType()}"
            return null
        }
        // Reset so that logs after a successful decode do not show an older failure.
        lastDecodeFailure = "none"
        // The route map is removed from the stored guidance, so it is sent only through
        // selectedDirectionsRoute.
        return Source(tripId, routeFingerprint, route, payload - "selectedDirectionsRoute", fallbackSequence, semanticFingerprint)
    }

    // Derives what the UI should show from all retained state, updates the counters, stores the
    // result as currentState and pushes it to the bound engine.
    internal fun publishCurrent() {
        if (publishInFlight) return
        publishInFlight = true
        try {
        // The first publish also creates the terminal host and attaches the phase observer.
        if (!phaseHostBound) {
            phaseHostBound = true
            host().addGuidancePhaseObserver(phaseObserver)
        }
        val unavailable = unavailableServiceProjection
        val lease = serviceLease
        // Either a lease or an unavailable service projection means service custody decides the
        // presentation.
        val authorizedServicePresentation = unavailable != null || lease != null
        // Under service custody the phone's unavailable marker is hidden.
        val unavailablePhone = if (authorizedServicePresentation) null else unavailablePhoneProjection
        // An unavailable service projection outranks even a live lease, so a failed same-trip
        // decode shows no route.
        val presentedSource = if (unavailable != null) {
            null
        } else if (lease != null) {
            (lease.source ?: phone)
        } else {
            phone
        }
        // True when any source or unavailable marker is presentable, whichever owner it comes
        // from.
        val guidanceActive =
            presentedSource != null ||
                unavailable != null ||
                unavailablePhone != null
        // A phone-only trip whose host target is RouteKept for the same trip
        // presents as route-kept rather than steps.
        val phoneHeldRouteKept =
            !authorizedServicePresentation &&
                phone != null &&
                hostGuidanceTarget.let { target ->
                    target is NavigationTripGuidanceTarget.RouteKept &&
                        target.tripId == phone?.tripId
                }
        // While connected, active guidance shows ROUTE_KEPT or STEPS. While disconnected, only a
        // retained service continuation shows SERVICE_NAVIGATION; everything else is NONE.
        val phonePresentation = when {
            carConnected && guidanceActive && phoneHeldRouteKept ->
                PhonePresentation.ROUTE_KEPT
            carConnected && guidanceActive ->
                PhonePresentation.STEPS
            !carConnected &&
                serviceContinuationActive &&
                authorizedServicePresentation -> PhonePresentation.SERVICE_NAVIGATION
            else -> PhonePresentation.NONE
        }
        val presented = phonePresentation != PhonePresentation.NONE
        // The UI may offer an end action only when a terminal target exists.
        val localEnd = presented && selectedTerminalTarget() != null
        // Precedence: service unavailable trip, then the presented source, then the phone
        // unavailable marker, then the last published trip.
        val tripId = unavailable?.tripId
            ?: presentedSource?.tripId
            ?: unavailablePhone?.tripId
            ?: lastPublishedTripId
        val routeFingerprint = presentedSource?.routeFingerprint
        // For example, moving from trip A with fingerprint f1 to A with f2 bumps the generation,
        // and republishing A with f1 does not.
        if (tripId != lastPublishedTripId || routeFingerprint != lastRouteFingerprint) {
            stateGeneration = (stateGeneration + 1).takeIf { it > 0 } ?: 1
        }
        // A new trip starts with idle reroute state and no retry value.
        if (tripId != lastPublishedTripId) {
            rerouteState = "idle"; rerouteRetryInSeconds = null
        }
        // Every publish gets a fresh, positive event sequence.
        eventSequence = (eventSequence + 1).takeIf { it > 0 } ?: 1
        lastPublishedTripId = tripId
        lastRouteFingerprint = routeFingerprint
        // "active" is true only for STEPS; ROUTE_KEPT and SERVICE_NAVIGATION publish it as false.
        val state = linkedMapOf<String, Any?>(
            "active" to (phonePresentation == PhonePresentation.STEPS),
            "phonePresentation" to phonePresentation.wire,
            "carPlayAttached" to carConnected,
            "guidanceActive" to guidanceActive,
            "serviceCustodyRetained" to serviceContinuationActive,
            "terminalAddressable" to localEnd,
            "tripId" to tripId,
            "generation" to stateGeneration, "eventSequence" to eventSequence,
            "rerouteState" to rerouteState,
        )
        // The key is present only while a retry value is set.
        rerouteRetryInSeconds?.let {
            state["rerouteRetryInSeconds"] = it
        }
        // The source owner is "service" whenever a lease exists, since the presented source then
        // comes from the lease.
        if (presented && presentedSource != null) {
            state["sourceOwner"] = if (serviceLease != null) "service" else "phone"
            state["routeFingerprint"] = presentedSource.routeFingerprint
            state["selectedDirectionsRoute"] = presentedSource.route
            state["guidanceSnapshot"] = presentedSource.guidance
            // The same guidance map is published under both keys.
            state["guidance"] = presentedSource.guidance
            state["sourceEventSequence"] = presentedSource.sourceSequence
        } else if (presented && unavailable != null) {
            state["sourceOwner"] = "service"
            state["projectionAvailable"] = false
            state["sourceEventSequence"] = unavailable.sourceSequence
        } else if (presented && unavailablePhone != null) {
            state["sourceOwner"] = "phone"
            state["projectionAvailable"] = false
            state["sourceEventSequence"] = unavailablePhone.sourceSequence
        }
        currentState = state
        // Logged only when the detail differs from the previous line or after setCarConnection has
        // reset it.
        val authorityDetail = "phonePresentation=${phonePresentation.wire}" +
            " held=${if (phoneHeldRouteKept) 1 else 0}" +
            " hostTarget=${guidanceTargetWitness(hostGuidanceTarget)}" +
            " phoneTrip=${phone?.tripId ?: "none"}" +
            " svcAuth=${if (authorizedServicePresentation) 1 else 0}" +
            " svcLease=${if (serviceLease == null) 0 else 1}" +
            " unavailSvc=${if (unavailable == null) 0 else 1}" +
            " unavailPhone=${if (unavailablePhone == null) 0 else 1}" +
            " connected=${if (carConnected) 1 else 0}" +
            " guidanceActive=${if (guidanceActive) 1 else 0}"
        if (authorityDetail != lastPublishedAuthorityDetail) {
            lastPublishedAuthorityDetail = authorityDetail
            TripLog.i("[cp-authority] $authorityDetail")
        }
        log("publish", when {
            unavailable != null -> "serviceProjectionUnavailable"
            serviceLease != null -> "service"
            phone != null -> if (localEnd) "phone" else "phoneNoTerminalTarget"
            unavailablePhone != null -> "phoneProjectionUnavailable"
            else -> "none"
        })
        // currentState keeps the route map; only the pushed copy may omit it.
        bound?.channel?.invokeMethod(STATE_CHANGED, wireState(state))
        } finally {
            // Runs even if a step throws, so a failure cannot block later publishes.
            publishInFlight = false
        }
    }

    /**
     * Sends the route map once per trip and route fingerprint; later states
     * omit it until that key changes or is reset.
     */
    private fun wireState(state: Map<String, Any?>): Map<String, Any?> {
        // For example, the first publish for trip A with fingerprint f1 sends the route and stores
        // key "A|f1". A later publish with the same key drops the map from a copy. A state without
        // a route clears the key, so the next route-bearing state sends it again.
        if (state["selectedDirectionsRoute"] == null) {
            lastSentRouteKey = null
            return state
        }
        val fingerprint = state["routeFingerprint"] ?: run {
            lastSentRouteKey = null
            return state
        }
        val routeKey = "${state["tripId"]}|$fingerprint"
        if (routeKey == lastSentRouteKey) {
            // The copy leaves the caller's map intact, so currentState and requestCurrentState
            // still carry the route.
            return LinkedHashMap(state).also { it.remove("selectedDirectionsRoute") }
        }
        lastSentRouteKey = routeKey
        return state
    }

    // Kind plus trip id; the stateless cases use "none" so every witness has the same shape.
    internal fun guidanceTargetWitness(target: NavigationTripGuidanceTarget): String =
        when (target) {
            NavigationTripGuidanceTarget.NoTrip -> "noTrip:none"
            NavigationTripGuidanceTarget.Indeterminate -> "indeterminate:none"
            is NavigationTripGuidanceTarget.Terminal -> "terminal:${target.tripId}"
            is NavigationTripGuidanceTarget.Guidance -> "guidance:${target.tripId}"
            is NavigationTripGuidanceTarget.RouteKept ->
                "routeKept:${target.tripId}"
        }

    // Returns the trimmed value only if it is a String of 1 to maximumLength characters; the
    // length is checked after trimming, so "  abc  " becomes "abc" and "   " becomes null.
    internal fun Map<*, *>.cleanToken(
        key: String,
        maximumLength: Int,
    ): String? = (this[key] as? String)
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it.length <= maximumLength }

    // Copies the map. Any non-String key returns null from the whole function, because buildMap
    // takes an inline lambda.
    private fun Any?.stringMap(): Map<String, Any?>? {
        val raw = this as? Map<*, *> ?: return null
        return buildMap {
            for ((key, value) in raw) {
                if (key !is String) return null
                put(key, value)
            }
        }
    }

    // Short class name for logs, or "nil" for null.
    private fun Any?.safeType(): String = this?.javaClass?.simpleName ?: "nil"

    // Accepts an Int of 0 or more, a Long within Int range, or a finite whole Double within Int
    // range, so 3.0 gives 3 while 3.5 and -1 give null. Floats, Strings and other types give null.
    private fun guidanceStepIndex(value: Any?): Int? = when (value) {
        is Int -> value.takeIf { it >= 0 }
        is Long -> if (value in 0..Int.MAX_VALUE.toLong()) value.toInt() else null
        is Double -> if (
            value.isFinite() &&
            value >= 0.0 &&
            value == kotlin.math.floor(value) &&
            value <= Int.MAX_VALUE.toDouble()
        ) {
            value.toInt()
        } else {
            null
        }
        else -> null
    }

    /** Request id of the UI-prepared direct start awaiting its resolution. */
    internal var directStartUiRequestId: String? = null

    // Sends the start preparation to the bound UI and waits for its reply or the timeout.
    // completion runs once, through finish. Each call bumps preparationSerial, so only the latest
    // preparation can record a request id for resolution.
    fun prepareDirectCarPlayStart(
        requestId: String,
        destinationPlaceId: String,
        destinationLabel: String,
        routeRevision: Int?,
        destinationLat: Double,
        destinationLng: Double,
        completion: (Boolean) -> Unit,
    ) {
        if (!main.isCurrent) { main.post {
            prepareDirectCarPlayStart(requestId, destinationPlaceId, destinationLabel,
                routeRevision, destinationLat, destinationLng, completion) }; return }
        // Nothing is sent while the car is disconnected.
        if (!carConnected) {
            log("directStartPrepareRejected", "disconnected"); completion(false); return
        }
        preparationSerial += 1
        val generation = preparationSerial
        directStartUiRequestId = null
        // Makes replies to a resolution already in flight stale; the pending resolution itself
        // survives if no UI is bound.
        resolutionDeliverySerial += 1
        val registration = bound
        // Without a UI, no request id is recorded, so a later resolve for this request is dropped.
        if (registration == null) {
            // Without a UI, the start may proceed only if Flutter holds no
            // browse lease.
            val flutterHasBrowse = flutterBrowseLeaseHeld()
            log(
                "directStartPrepareNoUI",
                if (flutterHasBrowse) "flutterBrowseOwned" else "flutterCustodyFree",
            )
            // Completes synchronously: true only when no browse lease is held.
            completion(!flutterHasBrowse); return
        }
        pendingResolution = null
        val arguments = linkedMapOf<String, Any?>(
            "requestId" to requestId,
            "destinationPlaceId" to destinationPlaceId,
            "destinationLabel" to destinationLabel,
            "destinationLat" to destinationLat,
            "destinationLng" to destinationLng,
        )
        routeRevision?.let { arguments["routeRevision"] = it }
        // Shared by the three reply paths and the timeout, so whichever comes first decides and
        // the rest do nothing.
        var settled = false
        val finish: (Boolean, String) -> Unit = { accepted, reason ->
            if (!settled) {
                settled = true
                // Only the latest preparation on the same UI may later be resolved.
                val current = preparationSerial == generation && bound === registration
                if (accepted && current) directStartUiRequestId = requestId
                log("directStartPrepareSettled", reason)
                completion(accepted && current)
            }
        }
        log("directStartPrepareSent", "awaitPhoneBrowseRelease")
        registration.channel.invokeMethod(PREPARE_DIRECT_START, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                // The same callback is re-run on the main thread, where finish reads and writes
                // coordinator state.
                if (!main.isCurrent) { main.post { success(result) }; return }
                finish(result == true, "uiReply")
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                if (!main.isCurrent) { main.post { error(errorCode, errorMessage, errorDetails) }; return }
                finish(false, "uiError")
            }
            override fun notImplemented() {
                if (!main.isCurrent) { main.post { notImplemented() }; return }
                finish(false, "missingUIReply")
            }
        })
        // Settles with false after 2500 ms if no reply came first.
        main.postDelayed(PREPARE_REPLY_TIMEOUT_MS) { finish(false, "timeout") }
    }

    // Accepts only the id recorded by an accepted, current preparation. The id is consumed, so a
    // second resolve for it is dropped.
    fun resolveDirectCarPlayStart(requestId: String, committed: Boolean) {
        if (!main.isCurrent) { main.post { resolveDirectCarPlayStart(requestId, committed) }; return }
        if (directStartUiRequestId != requestId) {
            log("directStartResolutionDropped", "noMatchingUIPrepare"); return
        }
        directStartUiRequestId = null
        pendingResolution = PendingResolution(requestId, committed)
        log("directStartResolutionQueued", if (committed) "committed" else "rolledBack")
        deliverPendingResolution()
    }

    internal var pendingResolution: PendingResolution? = null
    internal var resolutionDeliverySerial = 0L

    /** Generation of the latest direct-start preparation. */
    internal var preparationSerial = 0L

    // Sends the pending resolution to the bound UI. An error or missing implementation keeps it
    // pending, and it is re-sent on the next bind or current-state request from the bound engine.
    private fun deliverPendingResolution() {
        val resolution = pendingResolution ?: return
        val target = bound ?: return
        resolutionDeliverySerial += 1
        val deliverySerial = resolutionDeliverySerial
        target.channel.invokeMethod(RESOLVE_DIRECT_START, mapOf(
            "requestId" to resolution.requestId,
            "committed" to resolution.committed,
        ), object : MethodChannel.Result {
            override fun success(result: Any?) {
                if (!main.isCurrent) { main.post { settleResolution(deliverySerial, resolution, result) }; return }
                settleResolution(deliverySerial, resolution, result)
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                if (!main.isCurrent) { main.post { error(errorCode, errorMessage, errorDetails) }; return }
                // Only the latest delivery logs the retention; replies from superseded deliveries
                // are silent.
                if (resolutionDeliverySerial == deliverySerial) {
                    log("directStartResolutionRetained", "uiError")
                }
            }
            override fun notImplemented() {
                if (!main.isCurrent) { main.post { notImplemented() }; return }
                if (resolutionDeliverySerial == deliverySerial) {
                    log("directStartResolutionRetained", "missingUIReply")
                }
            }
        })
    }

    // A Boolean reply clears the pending resolution (true applied, false stale); anything else
    // keeps it for redelivery.
    private fun settleResolution(
        deliverySerial: Long,
        resolution: PendingResolution,
        result: Any?,
    ) {
        if (resolutionDeliverySerial != deliverySerial) return
        if (pendingResolution?.requestId != resolution.requestId) return
        val reply = result as? Boolean
        if (reply == null) {
            log("directStartResolutionRetained", "missingUIReply")
            return
        }
        pendingResolution = null
        log("directStartResolutionDelivered", if (reply) "applied" else "stale")
    }

    internal fun receiveUIRequest(registration: UiRegistration, call: MethodCall, result: MethodChannel.Result) {
        if (!main.isCurrent) {
            main.post { receiveUIRequest(registration, call, result) }
            return
        }
        // Calls from an engine that has since been unregistered receive an error and change
        // nothing.
        val requestEngine = registrations.find { it === registration }
        if (requestEngine == null) {
            log("uiRequestRejected", "retiredEngine")
            result.error(
                "ui_engine_retired",
                "This UI engine is no longer registered.",
                null,
            )
            return
        }
        when (call.method) {
            REQUEST_CURRENT_STATE -> { log("uiReplayRequested", "pull")
                // Attach/lifecycle recovery: the resolution's own push may
                // have run before this registration. Re-deliver the stable
                // pair before replying with state.
                if (registration === bound) {
                    // The dismissal is not re-sent if the same offer is already awaiting a reply.
                    // Clearing the route key makes the next pushed state carry the route map
                    // again.
                    deliverPendingResolution(); deliverPendingPhonePlanDismissal(); lastSentRouteKey = null
                }
                // Replies with the full stored state, including the route map, not the wireState
                // copy.
                result.success(currentState) }
            REQUEST_END_GUIDANCE -> handleEndGuidanceRequest(result)
            REQUEST_ADD_CHARGING_STOP -> handleAddChargingStopRequest(call.arguments, result)
            // Logging only; never changes authority.
            REPORT_TERMINAL_AFFORDANCE -> {
                logTerminalAffordanceReport(call.arguments)
                result.success(true)
            }
            DECLARE_PHONE_PLAN -> {
                val request = call.arguments as? Map<*, *>
                // Any Number is accepted and converted to Double; a missing or non-numeric value
                // gets a bad_phone_plan error.
                val lat = (request?.get("lat") as? Number)?.toDouble()
                val lng = (request?.get("lng") as? Number)?.toDouble()
                if (lat == null || lng == null) {
                    result.error("bad_phone_plan",
                        "declarePhonePlan needs lat and lng.", null)
                    return
                }
                // The reply is whatever declare returns; a label that is not a String is passed as
                // null.
                result.success(planRecord().declare(
                    lat, lng, request?.get("label") as? String))
            }
            WITHDRAW_PHONE_PLAN -> {
                val request = call.arguments as? Map<*, *>
                // Without a String reason, "phone" is used.
                planRecord().withdraw(request?.get("reason") as? String ?: "phone")
                result.success(true)
            }
            REQUEST_CAR_PLAN_PREVIEW_OFFER ->
                result.success(planRecord().carPlanPreviewOffer)
            REQUEST_CAR_PLAN_PREVIEW_LIVE ->
                result.success(planRecord().carPlanPreviewLive)
            REQUEST_CAR_PLAN_GO ->
                // The handler's synchronous reply is the outcome.
                result.success(planRecord().onPhoneRequestedCarPlanGo?.invoke() == true)
            DISMISS_CAR_PLAN -> {
                // Takes no arguments: the phone has one active plan.
                planRecord().onPhoneDismissedCarPlan?.invoke()
                // Replies true even when no dismiss handler is set.
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    // Every decision is written as one line in the same format, with a fixed tag.
    internal fun log(decision: String, reason: String) {
        TripLog.i("[cp-authority] decision=$decision reason=$reason")
    }

    // Returns the last published state with its route map, as the UI's pull request does.
    internal fun getStateForTesting(): Map<String, Any?> = currentState

    internal fun getBoundMessengerForTesting(): BinaryMessenger? = bound?.messenger

}
