/*
 * Runs a car-side navigation trip against a trip service reached through `client`, a trip
 * authority that owns terminal decisions and holds, the phone's plan record and directions port,
 * and the car map and screens. Driver and phone actions call into `state`, which returns a
 * CarTripResult. `apply` performs that result's screen change and effects (plan, start, end, hold,
 * resume) and then re-syncs derived state: the phone offer, direct start, foreground, test drive
 * and tick. Guidance events enter through `onGuidanceChannel`, pass the custody and reach
 * `onGuidanceEvent`, which updates guidance, stops, reroute state and arrival. A separate path
 * mirrors phone-led guidance while no car trip is active, including hold, resume, end and takeover
 * of a degraded phone trip. Every asynchronous answer checks `live` first, so nothing reaches the
 * screen after `close` or `onSessionDestroy`.
 */
package com.velvenix.liveev.car

import com.velvenix.liveev.link.PhonePlanRecord
import com.velvenix.liveev.trip.NavigationTripTerminalReason
import java.util.Locale
import kotlin.math.abs

/**
 * Drives the car trip flow: search, preview, start, guidance, route kept and resume, plus the
 * phone-led guidance projection, reroute state, reconnect recovery, test drive and arrival.
 */
internal class CarTripController<T>(
    private val scheduler: CarScheduler,
    private val prefs: CarPrefs,
    private val client: CarTripClient,
    private val bridge: CarTripBridge,
    private val authority: CarTripAuthorityPort,
    private val directStart: CarDirectStartPort = CarDirectStartPort.NONE,
    private val phoneDirections: CarPhoneDirectionsPort = CarPhoneDirectionsPort.NONE,
    private val planRecord: CarPlanRecordPort = CarPlanRecordPort.NONE,
    private val tripForeground: CarTripForegroundPort = CarTripForegroundPort.NONE,
    private val map: CarTripMap,
    private val voice: CarVoiceControl,
    private val navigation: CarNavigationController<T>,
    private val tripModel: (CarGuidanceInfo?, CarEstimateSpec, String?, Boolean) -> T,
    private val ui: CarTripUi,
    private val languageCode: () -> String,
    private val lastFix: () -> CarFix?,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val testDrive: CarTestDrive? = null,
) {
    // Every driver or service step goes through this state machine and returns a CarTripResult.
    // That result must be passed to `apply`, because only `apply` runs its effects and the
    // follow-up syncs: offer, foreground, test drive and tick.
    val state = CarTripStateMachine(prefs)

    // The governor calls `repairRecover` with a reason when asked. It is asked after a refused
    // hold retry, a refused resume, a failed end, an unknown start, lost durable ownership and a
    // reconcile request from the channel.
    private val governor = CarRecoveryGovernor(scheduler) { reason -> repairRecover(reason) }
    // The custody receives raw guidance-channel events via `onEvent` and hands parsed events to
    // `onGuidanceEvent`. Every RECOVER_ACTIVE_TRIP or START_TRIP call is bracketed with
    // `beginAdoption`, followed by either `adopt` or `adoptionFailed`.
    val custody = CarGuidanceCustody(governor, { onGuidanceEvent(it) })
    // The first predicate gates navigation intents until the search is ready, the recovery after
    // connect has answered and the bridge is up. The second requires a location fix. Callers must
    // report changes to these inputs through `onReadinessChanged` (bridge ready, recover settled,
    // new fix).
    private val navIntent = CarNavigationIntent(
        scheduler,
        { searchReady && connectRecoverSettled && bridgeReady },
        { lastFix() != null },
        { uri, cb -> bridge.destinationLink(uri, cb) },
        { target -> if (live) applyNavigationTarget(target) },
        { if (live) ui.notice("navIntentFailed") },
        { if (live) ui.notice("navIntentFailed") },
    )
    // The arrival controller takes four callbacks: alert, toast, dwell expiry and dismiss. Labels
    // are read when each callback fires, so a phone-led trip shows the phone target name and a car
    // trip shows the car destination.
    private val arrival = CarArrivalController(
        scheduler,
        {
            ui.showArrivalAlert(
                if (phoneLed) phoneDestinationLabel else destinationLabel,
            )
        },
        {
            ui.showArrivalToast(
                if (phoneLed) phoneDestinationLabel else destinationLabel,
            )
        },
        { _ ->
            if (phoneLed) endPhoneTrip(NavigationTripTerminalReason.ARRIVAL_DONE, "arrivalDwell")
            else apply(state.end("arrivalDwell"))
        },
        { ui.dismissArrivalAlert() },
    )

    // `closed` is set only by `close` and `detached` only by `onSessionDestroy`. Neither is ever
    // cleared here, so once `live` turns false the controller stays inert.
    private var closed = false
    private var detached = false
    private val live: Boolean get() = !closed && !detached
    private var bridgeReady = false
    // The automatic retry is posted only while fewer than CONNECT_ATTEMPTS (30) opens have been
    // tried, one second apart. `connect` itself does not check this count, so a later
    // `onEngineAvailable(true)` still opens a session.
    private var connectAttempts = 0
    private var connecting = false
    // The handover callback is held until `settleHandover` runs. It is cleared there and in
    // `close`, so it fires at most once.
    private var onHandoverSettled: ((Boolean) -> Unit)? = null
    private var handoverRetainPending = false
    // This turns true only after the recovery on connect has answered or was reconciled with a
    // live phone writer. Until then navigation intents wait.
    private var connectRecoverSettled = false
    var connected = false
        private set
    val searchReady: Boolean get() = live && connected && client.ready
    val cardPaused: Boolean get() = reroute != CarRerouteState.NONE
    // Null means no card has been painted, so the next `refreshCardIfChanged` treats the key as a
    // new step.
    private var lastCardKey: String? = null
    // This starts at Long.MIN_VALUE / 2 so that `elapsedMs - last` cannot overflow and yields a
    // huge gap. As a result, the first card refresh passes the rate limit and the location counts
    // as stale until the first fix.
    private var lastCardRefreshMs: Long = Long.MIN_VALUE / 2
    private var lastFixAtMs: Long = Long.MIN_VALUE / 2
    private var locationStaleNoticed = false
    private var wasResumed = false
    // Holds the last painted "heldStopId|continueInFlight" key, for example "s3|false", so the
    // guidance card repaints only when one of the two changes.
    private var lastStopStripKey: String? = null
    // Only used to log a change of traffic color once, rather than on every publish.
    private var lastEstimateColor: CarTrafficColor? = null
    var guidance: CarGuidanceInfo? = null
        private set
    var activeTrip: CarActiveTrip? = null
        private set
    var reroute: CarRerouteState = CarRerouteState.NONE
        private set
    // Runnables are kept as fields so the same instance can be removed from the scheduler before
    // it is posted again, which keeps at most one of each pending.
    private val rerouteBackstop = Runnable { onRerouteBackstop() }
    private val tick = Runnable { onTick() }
    private val connectRetry = Runnable { connect() }
    // Stops and completed ids are mirrored to the map and the test drive whenever they change, so
    // those views never hold a different stop list.
    private var tripStops: List<CarTripStop> = emptyList()
    private var completedStopIds: Set<String> = emptySet()
    var heldStopId: String? = null
        private set
    var continueInFlight = false
        private set
    // Holds the "tripId/stopId" key of the stop alert on screen, or null. It makes
    // `presentHeldStop` idempotent.
    private var presentedStop: String? = null
    // True while `directStart.prepare` has no answer yet. A second GO, or a phone-initiated
    // preview, is refused meanwhile.
    private var goPreparing = false
    // An admitted direct-start request waits here until the phase leaves STARTING, or until
    // `close` resolves it as not committed.
    private var directStartRequestId: String? = null
    private var phoneAddStopInFlight = false
    // Only non-null while the charging-plan list is open during PREVIEW. `apply` clears it on any
    // other phase.
    var chargingPlan: CarChargingPlanPage? = null
        private set
    var chargingPlanOpenedAtMs: Long = 0
        private set
    var chargingPlanVisit: CarVisitRows = CarVisitRows()
        private set
    // These are the driver's filter overrides, keyed by filter id and sent as extra top-level
    // arguments. They are kept across list reopens of the same pick and cleared once `pickSerial`
    // changes.
    private val chargingPlanFilters = linkedMapOf<String, Boolean>()
    // Starts at -1 so that the first `openChargingPlan` records the current pick serial and starts
    // with empty filters.
    private var chargingPlanFiltersPick = -1
    // Bumped by every charging-plan request and every close. An answer that carries an older
    // serial is dropped.
    private var chargingPlanSerial = 0
    var toggleInFlight: String? = null
        private set
    // Uses insertion order and ignores duplicate adds. Listeners run on a copy, so a listener may
    // remove itself while it runs.
    private val readyListeners = linkedSetOf<() -> Unit>()
    private var planRecordBound = false
    // Each evaluation bumps this serial. A scheduled retry whose serial no longer matches does
    // nothing, so only the latest evaluation can open a preview.
    private var phonePlanEvaluationSerial = 0L
    private var pendingPhonePlanRevision = 0
    private var pendingPhonePlanSerial = 0L
    private var pendingPhonePlanAttempts = 0
    // Holds the declaration id a car preview was last requested for, so one phone revision opens
    // at most one preview. It is cleared when the phone declaration disappears.
    private var registeredPhoneRouteRevision: Int? = null
    private var tripForegroundHeld = false
    // Holds the phone declaration id that opened the current preview, or null for a car-origin
    // preview. It is tagged into the dismiss slot and cleared outside the pre-trip phases.
    private var previewPhoneRevision: Int? = null

    // A runtime can be retained across a disconnect only for a car-led trip in active guidance.
    // That excludes a held stop, arrival at the destination and an armed arrival dwell, where the
    // trip is about to end.
    fun retainable(): Boolean =
        live && connected && client.ready && !phoneLed &&
            state.phase == CarTripPhase.GUIDANCE && state.tripId != null &&
            heldStopId == null && !arrivedAtDestination && !arrival.dwellArmed

    // True while the runtime outlives its car session, either for continuation or for a pending
    // handover. It is released through `releaseContinuation`.
    var retained = false
        private set
    val guidingTripId: String?
        get() = if (state.phase == CarTripPhase.GUIDANCE) state.tripId else null
    // Called once with the release reason. It is captured and cleared before `close`, so it cannot
    // fire twice.
    private var onContinuationEnded: ((String) -> Unit)? = null
    var pendingHandoverTripId: String? = null
        private set
    // If recovery has not claimed the handed-over trip within HANDOVER_BUDGET_MS (20 s), the
    // handover settles anyway with "budget".
    private val handoverBudget = Runnable { settleHandover("budget") }

    // The active trip's label wins over the picked destination's label. The service trip can carry
    // its own name even when the pick had none.
    val destinationLabel: String?
        get() = activeTrip?.destinationLabel ?: state.destination?.label
    val arrivedAtDestination: Boolean
        get() = guidance?.arrivedAtDestination == true
    // Recomputed on each read from the latest guidance and trip totals at the current `nowMs`, so
    // two reads can differ.
    val estimate: CarEstimateSpec
        get() = CarTripMapping.estimate(guidance, activeTrip?.distanceMeters, activeTrip?.durationSeconds, nowMs())

    // Announces a latched test drive once the bridge is up, and lets a waiting navigation intent
    // re-check readiness.
    fun onBridgeReady(ready: Boolean) {
        bridgeReady = ready
        if (ready) {
            announceTestDrive()
            if (live) navIntent.onReadinessChanged()
        }
    }

    // The client learns availability first. Losing the engine clears `connected`, so a later
    // available signal passes the `connected` guard in `connect` and opens a new session.
    fun onEngineAvailable(available: Boolean) {
        client.onReady(available)
        if (!available) {
            connected = false
        } else {
            connect()
        }
    }

    private fun connect() {
        // Only one open is in flight at a time. An already connected session is never reopened
        // here.
        if (!client.ready || !live || connected || connecting) return
        connecting = true
        // A direct call removes any pending retry first, so a retry and a fresh open never
        // overlap.
        scheduler.remove(connectRetry)
        connectAttempts++
        // Terminal trip ids the authority already decided ride along with the session open.
        val terminals = authority.authoritativeTerminalTripIds()
        // Terminal trip ids are sent only when the authority has some, under the key
        // "authoritativeTerminalTripSessionIds".
        val args = if (terminals.isEmpty()) emptyMap<String, Any?>()
        else mapOf("authoritativeTerminalTripSessionIds" to terminals)
        client.call(
            CarTripMethod.OPEN_SESSION,
            args,
        ) { outcome ->
            connecting = false
            // The acknowledgement happens before the `live` check. The authority learns that the
            // service received its terminals even if the session went away meanwhile.
            if (outcome.ok && terminals.isNotEmpty()) {
                authority.acknowledgeAuthoritativeTerminals(terminals)
            }
            if (!live) return@call
            if (!outcome.ok) {
                CarLog.w("[aa] openSession failed error=${outcome.errorCode} attempt=$connectAttempts")
                // At most CONNECT_ATTEMPTS opens are retried automatically. After the 30th failure
                // no retry is posted and `connected` stays false.
                if (connectAttempts < CONNECT_ATTEMPTS && live) {
                    scheduler.postDelayed(connectRetry, CONNECT_RETRY_MS)
                }
                return@call
            }
            // Order matters: recovery first so the trip state is settled, then the plan record,
            // then the phone-initiated preview, which is skipped while a trip is active. Ready
            // listeners run last.
            connected = true
            CarLog.i("[aa] openSession ok scene=${client.sceneSessionId}")
            recoverOnConnect()
            bindPlanRecord()
            evaluatePhoneInitiatedPreview()
            // A listener that detaches the session stops the remaining listeners, because each
            // call re-checks `live`.
            readyListeners.toList().forEach { listener -> if (live) listener() }
        }
    }

    /** A live phone writer keeps its trip; otherwise the service trip is recovered. */
    private fun recoverOnConnect() {
        // A dead phone writer is only logged here. The code then falls through to the service
        // recovery below, which takes over the trip.
        val livePhoneTrip = authority.livePhoneLedTripId()
        if (livePhoneTrip != null && !authority.phoneWriterLive()) {
            CarLog.i("[cptrip] recover phone-origin writerDead trip=$livePhoneTrip -> serviceTakeover")
        }
        // When the phone writer is live, the phone keeps the trip. The car reports an empty
        // recovery to the state machine and skips the service call, yet still settles a pending
        // handover and the intent readiness.
        if (livePhoneTrip != null && authority.phoneWriterLive()) {
            connectRecoverSettled = true
            CarLog.i("[cptrip] recover RECONCILED livePhoneOrigin trip=$livePhoneTrip serviceTakeover=0")
            apply(state.onRecovered(null, false))
            ui.tripChanged()
            settleHandover("reconciled")
            if (live) navIntent.onReadinessChanged()
            return
        }
        // The adoption is marked pending before the call. Per the channel handler, events that
        // arrive meanwhile count as buffered.
        custody.beginAdoption()
        client.call(CarTripMethod.RECOVER_ACTIVE_TRIP) { outcome ->
            if (!live) return@call
            // This is set whatever the outcome is, so a failed recovery still unblocks navigation
            // intents.
            connectRecoverSettled = true
            applyRecoverOutcome(outcome)
            settleHandover("recover")
            if (live) navIntent.onReadinessChanged()
        }
    }

    /**
     * Applies a recoverActiveTrip outcome and reports whether a guidance trip with its session
     * id was adopted.
     */
    private fun applyRecoverOutcome(outcome: CarTripOutcome): Boolean {
        // A trip is adopted only from an ok outcome with status "guidance" and a session id. Any
        // other ok outcome means the service has no active trip.
        val trip = if (outcome.ok && outcome.status == "guidance") CarTripWire.activeTrip(outcome) else null
        val tripSessionId = outcome.tripSessionId
        var adopted = false
        if (trip != null && tripSessionId != null) {
            activeTrip = trip
            guidance = trip.guidance
            map.onTripAlternatives(trip.alternatives)
            // The check is made before the state update. A trip already at its destination is
            // reported as such, and the map skips entering guidance for it.
            val atDestination = isAtDestination(trip)
            tripStops = trip.orderedStops
            completedStopIds = trip.completedStopIds.toSet()
            heldStopId = trip.heldArrivalStopId
            map.onTripStops(tripStops, completedStopIds)
            testDrive?.setStops(tripStops, completedStopIds)
            // The service marks a held, route-kept journey with HELD_JOURNAL_PHASE ("routeMode").
            val routeKept = trip.phase == HELD_JOURNAL_PHASE
            CarLog.i(
                "[aa] reconnect recovered trip=$tripSessionId " +
                    "atDestination=${if (atDestination) 1 else 0} held=${if (routeKept) 1 else 0}",
            )
            if (!routeKept && !atDestination) {
                map.enterGuidance(trip.coordinates, trip.congestion)
            }
            apply(
                state.onRecovered(
                    tripSessionId,
                    atDestination,
                    routeKept,
                ),
            )
            // The custody adopts after the state update, starting from the trip's event sequence,
            // so later events are ordered against it.
            custody.adopt(tripSessionId, trip.eventSequence)
            // Only when the state machine chose GUIDANCE are the car guidance and the phone cover
            // published. A route-kept or ending trip gets neither.
            if (state.phase == CarTripPhase.GUIDANCE) {
                publishTrip(force = true)
                publishPhoneCover(
                    tripSessionId,
                    trip.eventSequence,
                    trip,
                    trip.raw?.get("guidanceSnapshot"),
                )
            }
            adopted = true
        } else if (outcome.ok) {
            // The service reports no active trip.
            custody.adoptionFailed()
            // The custody is released and the state machine is told there is nothing to recover,
            // which can end a local trip.
            custody.release()
            CarLog.i("[aa] reconnect recovered trip=none")
            apply(state.onRecovered(null, false))
        } else {
            // On a failed call the local trip state is left as it is. Only the custody's pending
            // adoption is cancelled.
            custody.adoptionFailed()
            CarLog.w("[aa] reconnect recover failed error=${outcome.errorCode}")
        }
        ui.tripChanged()
        return adopted
    }

    private fun isAtDestination(trip: CarActiveTrip): Boolean {
        // Arrival comes from the service guidance flag. Failing that, the last fix within 90 m of
        // the trip destination counts; for example, 85 m away is at the destination and 95 m is
        // not.
        if (trip.guidance?.arrivedAtDestination == true) return true
        val fix = lastFix() ?: return false
        val lat = trip.destinationLat
        val lng = trip.destinationLng
        return lat != null && lng != null && CarTripWire.distanceMeters(fix.lat, fix.lng, lat, lng) <= CarTripWire.ARRIVAL_RADIUS_METERS
    }

    fun pick(destination: CarDestination) {
        CarLog.i("[aa] pick placeId=${destination.placeId} station=${destination.stationId ?: "-"}")
        // A driver pick always makes a car-origin preview, so a later dismiss is tagged "car".
        previewPhoneRevision = null
        apply(state.pick(destination))
    }
    fun cancelStart() { apply(state.cancelStart("driverCancel")) }
    fun selectRoute(routeChoiceId: String) {
        // The map and the phone offer change only when the state machine accepted the route
        // choice.
        if (state.selectRoute(routeChoiceId)) {
            map.selectPreviewRoute(routeChoiceId)
            syncCarPlanOffer()
            ui.tripChanged()
        }
    }
    fun notNow() {
        // The phone is told before the state changes. The bridge needs the phase to still be
        // PREVIEW with the selected plan.
        bridgeNotNowToPhone()
        apply(state.notNow())
    }
    private fun releasePlanRecord() {
        // The retry is removed even when nothing is bound, so a pending phone-plan attempt cannot
        // fire after release.
        scheduler.remove(phonePlanRetry)
        if (!planRecordBound) return
        planRecordBound = false
        planRecord.unbind()
    }

    private fun bindPlanRecord() {
        if (planRecordBound) return
        planRecordBound = true
        // The callbacks, in order: declaration changed, phone GO on the car preview, phone
        // declined the preview, and whether a car offer is live. Each of them checks `live`.
        planRecord.bind(
            { if (live) evaluatePhoneInitiatedPreview() },
            // The phone's GO on the car's live preview.
            { phoneRequestedGoOnCarPlan() },
            // The phone declined the car's preview.
            {
                // STARTING is excluded because the start has already been requested and must not
                // be undone by a phone decline.
                if (live && state.phase in PRE_TRIP_PHASES &&
                    state.phase != CarTripPhase.STARTING
                ) {
                    CarLog.i("[cp-go] previewCallback phoneNotNow forwarded")
                    notNow()
                }
            },
            { live && state.phase in PRE_TRIP_PHASES },
        )
    }

    /** Forwards the phone's GO while the car's preview is still live; true when the start was
     * admitted or is being prepared. */
    private fun phoneRequestedGoOnCarPlan(): Boolean {
        if (live && state.phase == CarTripPhase.PREVIEW && state.plan != null) {
            CarLog.i("[cp-go] previewCallback phoneGo forwarded")
            // `go` can answer asynchronously through the direct-start port. The result is
            // therefore true while the prepare is in flight, or when the state already moved to
            // STARTING.
            go()
            return goPreparing || state.phase == CarTripPhase.STARTING
        }
        CarLog.i("[cp-go] previewCallback phoneGo dropped reason=offerNotLive")
        return false
    }

    /** Mirrors this controller's live offer to the plan record. */
    private fun syncCarPlanOffer() {
        // Called after every `apply` and every route change. Clearing the offer while not live
        // keeps the phone from acting on a dead session.
        planRecord.setOffer(if (live) carPlanOffer() else null)
    }

    /** The car's offer for the phone: present only in PREVIEW with a selected route. */
    private fun carPlanOffer(): Map<String, Any?>? {
        if (state.phase != CarTripPhase.PREVIEW) return null
        val plan = state.plan ?: return null
        // The offer exists only for the selected route of the current plan. A route with fewer
        // than 4 coordinates (two points) is not offered.
        val route = plan.routes.firstOrNull {
            it.routeChoiceId == state.selectedRouteChoiceId
        } ?: return null
        if (route.coordinates.size < 4) return null
        // Coordinates are a flat lat,lng array: [1.0, 2.0, 3.0, 4.0] becomes the points (1.0,2.0)
        // and (3.0,4.0).
        val points = ArrayList<Map<String, Double>>(route.coordinates.size / 2)
        for (i in route.coordinates.indices step 2) {
            points.add(mapOf("lat" to route.coordinates[i], "lng" to route.coordinates[i + 1]))
        }
        val destination = state.destination
        // A destination without coordinates falls back to the route's last pair.
        val lat = destination?.lat ?: route.coordinates[route.coordinates.size - 2]
        val lng = destination?.lng ?: route.coordinates[route.coordinates.size - 1]
        val routePayload = buildMap<String, Any?> {
            put("points", points)
            put("start_location", points.first())
            put("end_location", mapOf("lat" to lat, "lng" to lng))
            // Missing distance or duration is sent as 0. Otherwise the value is rounded to a whole
            // number, for example 1234.6 m becomes 1235.
            put("distance_meters", Math.round(route.distanceMeters ?: 0.0).toInt())
            put("duration_seconds", Math.round(route.durationSeconds ?: 0.0).toInt())
            route.summary?.let { put("summary", it) }
        }
        // Without a place id the destination is identified by its coordinates.
        val identifier = String.format(Locale.US, "latlng:%.6f,%.6f", lat, lng)
        val placeWire = destination?.placeId?.takeIf { it.isNotBlank() } ?: identifier
        // A blank or missing label falls back to the generic label.
        val labelWire = destination?.label?.trim()?.takeIf { it.isNotEmpty() }
            ?: genericDestinationLabel
        return buildMap<String, Any?> {
            // The token ties the offer to plan id, plan revision and route choice, so a replanned
            // preview gives a new token.
            put(
                "offerToken",
                PhonePlanRecord.offerToken(plan.planId, plan.planRevision, route.routeChoiceId),
            )
            put("route", routePayload)
            put("destinationPlaceId", placeWire)
            put("destinationLabel", labelWire)
            route.routeFingerprint?.let { put("routeFingerprint", it) }
        }
    }

    // Returns a fixed Arabic label when the language code is "ar", and "Destination" otherwise.
    private val genericDestinationLabel: String
        get() = if (languageCode() == "ar") "الوجهة" else "Destination"

    /**
     * When the car declines a live preview, asks the phone's plan record to dismiss the same
     * plan.
     */
    private fun bridgeNotNowToPhone() {
        // The dismiss is sent only for a live preview whose selected route has a fingerprint and a
        // destination. Otherwise it is silently skipped.
        val plan = state.plan?.takeIf { state.phase == CarTripPhase.PREVIEW } ?: return
        val route = plan.routes.firstOrNull { it.routeChoiceId == state.selectedRouteChoiceId }
            ?: return
        val routeFingerprint = route.routeFingerprint ?: return
        val destination = state.destination ?: return
        val lat = destination.lat ?: route.coordinates[route.coordinates.size - 2]
        val lng = destination.lng ?: route.coordinates[route.coordinates.size - 1]
        val revision = previewPhoneRevision
        // A car-origin preview has no phone revision and is tagged "car".
        val sessionSlot =
            listOf(
                "aa",
                plan.planId,
                plan.planRevision.toString(),
                route.routeChoiceId,
                state.pickSerial.toString(),
                revision?.toString() ?: "car",
            ).joinToString("|")
        planRecord.requestDismissPhonePlan(
            sessionSlot,
            routeFingerprint,
            destination.placeId,
            destination.label?.takeIf { it.isNotBlank() } ?: genericDestinationLabel,
            revision,
            lat,
            lng,
        )
        CarLog.i(
            "[cp-go] notNow bridgedToPhone planId=${plan.planId} revision=${revision ?: "car"}",
        )
    }

    /** Re-evaluates the phone's declared plan and opens a car preview for it when possible. */
    fun evaluatePhoneInitiatedPreview() {
        // Bumping the serial and removing the retry cancels any earlier evaluation, so only this
        // one proceeds.
        phonePlanEvaluationSerial += 1
        scheduler.remove(phonePlanRetry)
        // A missing declaration is handled as revision 0. The 40 attempts at PHONE_PLAN_RETRY_MS
        // (500 ms) allow about 20 s to get ready.
        attemptPhoneInitiatedPlan(planRecord.declaration?.id ?: 0, phonePlanEvaluationSerial, PHONE_PLAN_READINESS_ATTEMPTS)
    }

    private fun attemptPhoneInitiatedPlan(revision: Int, serial: Long, remaining: Int) {
        if (!live || phonePlanEvaluationSerial != serial) return
        val declaration = planRecord.declaration
        // If the declaration changed since this attempt was scheduled, the attempt stops. The
        // change triggers its own evaluation through the plan record callback.
        if ((declaration?.id ?: 0) != revision) return
        if (declaration == null) {
            CarLog.i("[cp-go] phoneInitiatedPlan skipped reason=noPhonePlan rev=$revision")
            // Forgetting the registered revision lets the same revision open a preview again if it
            // is declared later.
            registeredPhoneRouteRevision = null
            // The phone cleared its route: a phone-origin preview retires with it.
            if (previewPhoneRevision != null && state.phase in PRE_TRIP_PHASES &&
                state.phase != CarTripPhase.STARTING
            ) {
                previewPhoneRevision = null
                CarLog.i("[cp-go] preview cancelled reason=phoneRouteClear")
                apply(state.notNow())
            }
            return
        }
        // A phone plan never replaces an active car trip or a phone-led trip.
        if (state.tripActive || phoneLed) return
        if (registeredPhoneRouteRevision == revision) {
            CarLog.i("[cp-go] phoneInitiatedPlan skipped reason=stale rev=$revision")
            return
        }
        // A car GO already in preparation keeps its preview.
        if (goPreparing) return
        val destination = state.destination
        // Both axes must lie within 0.0001 degrees. For example, a car destination at 1.00005
        // against a declared 1.0 matches, while 1.0002 does not.
        val destinationMatches =
            destination?.lat != null && destination.lng != null &&
                abs(destination.lat - declaration.lat) <= LIVE_OFFER_TOLERANCE_DEGREES &&
                abs(destination.lng - declaration.lng) <= LIVE_OFFER_TOLERANCE_DEGREES
        // The car already previews the same destination.
        val routeEcho = state.phase == CarTripPhase.PREVIEW && destinationMatches
        if (routeEcho) {
            CarLog.i("[cp-go] phoneInitiatedPlan skipped reason=carOfferLive rev=$revision")
            return
        }
        // Not ready yet, so the attempt is retried with one fewer remaining. When the count
        // reaches 0 the attempt gives up without opening a preview.
        if (!connected || !client.ready) {
            if (remaining <= 0) {
                CarLog.w("[cp-go] phoneInitiatedPlan gave up rev=$revision reason=notReady")
                return
            }
            pendingPhonePlanRevision = revision
            pendingPhonePlanSerial = serial
            pendingPhonePlanAttempts = remaining - 1
            scheduler.postDelayed(phonePlanRetry, PHONE_PLAN_RETRY_MS)
            return
        }
        // The revision is registered before picking, so a re-evaluation during PREVIEW_LOADING
        // skips it as stale.
        registeredPhoneRouteRevision = revision
        CarLog.i(
            "[cp-go] phoneInitiatedPlan REQUESTED rev=$revision dest=" +
                String.format(Locale.US, "%.5f,%.5f", declaration.lat, declaration.lng),
        )
        // The phone destination has no place id, so its coordinates form the id in the same
        // "latlng:" format as the offer.
        val ephemeral = CarDestination(
            placeId = String.format(Locale.US, "latlng:%.6f,%.6f", declaration.lat, declaration.lng),
            label = declaration.label ?: genericDestinationLabel,
            lat = declaration.lat,
            lng = declaration.lng,
            stationId = null,
        )
        CarLog.i("[aa] pick placeId=${ephemeral.placeId} station=- origin=phone rev=$revision")
        // Marks the preview as phone-origin. `pick` is bypassed because it would clear this mark.
        previewPhoneRevision = revision
        apply(state.pick(ephemeral))
    }

    // Re-runs the attempt with the saved revision, serial and remaining count. A newer evaluation
    // makes it a no-op through the serial check.
    private val phonePlanRetry = Runnable {
        if (live) attemptPhoneInitiatedPlan(
            pendingPhonePlanRevision,
            pendingPhonePlanSerial,
            pendingPhonePlanAttempts,
        )
    }

    private fun adoptTripStops(trip: CarActiveTrip) {
        // Order matters: stops and the held id are set before `presentHeldStop` and
        // `refreshStopStrip` read them.
        tripStops = trip.orderedStops
        completedStopIds = trip.completedStopIds.toSet()
        map.onTripStops(tripStops, completedStopIds)
        heldStopId = trip.heldArrivalStopId
        testDrive?.setStops(tripStops, completedStopIds)
        testDrive?.setHeld(heldStopId != null, heldStopId)
        presentHeldStop()
        refreshStopStrip()
    }

    /** Repaints the guidance card only when the held stop or the in-flight flag changed. */
    private fun refreshStopStrip() {
        // The key joins the held stop ("-" when none) and the in-flight flag, so toggling either
        // one repaints once.
        val key = "${heldStopId ?: "-"}|$continueInFlight"
        if (key == lastStopStripKey) return
        lastStopStripKey = key
        if (live) ui.guidanceChanged()
    }

    /** Applies the durable-state snapshot's completed stops and held stop. */
    private fun onDurableStops(durable: Map<*, *>?) {
        durable ?: return
        (durable["completedStopIds"] as? List<*>)?.let { ids ->
            val next = ids.mapNotNull { CarPayloadValidators.token(it) }.toSet()
            if (next != completedStopIds) {
                completedStopIds = next
                map.onTripStops(tripStops, completedStopIds)
                testDrive?.setStops(tripStops, completedStopIds)
            }
        }
        // An explicit null value clears the held stop. A missing key leaves the held stop as it
        // is.
        if (durable.containsKey("heldArrivalStopId")) {
            val held = CarPayloadValidators.token(durable["heldArrivalStopId"])
            if (held != heldStopId) {
                heldStopId = held
                testDrive?.setHeld(held != null, held)
                presentHeldStop()
                refreshStopStrip()
            }
        }
    }

    private fun presentHeldStop() {
        val tripId = state.tripId
        val stopId = heldStopId
        // The key exists only in GUIDANCE with both a trip and a held stop. On any other phase the
        // alert is dismissed.
        val key = if (stopId != null && tripId != null && state.phase == CarTripPhase.GUIDANCE) {
            "$tripId/$stopId"
        } else null
        if (key == presentedStop) return
        // Any earlier alert is dismissed before a different one is shown, so at most one stop
        // alert is up.
        if (presentedStop != null) ui.dismissStopAlert()
        presentedStop = key
        // The map is told whether a stop alert is on screen whenever the presented key changes.
        map.setStopAlertPresented(key != null)
        if (key != null && stopId != null && tripId != null) {
            val stop = tripStops.firstOrNull { it.id == stopId }
            // The title prefers the operator title for the stop, then the destination label, then
            // the raw stop id.
            val title = CarOperatorName.title(stopId, stop?.name) ?: destinationLabel ?: stopId
            CarLog.i("[aa] stop held id=$stopId title=$title")
            ui.showStopAlert(tripId, stopId, title)
        }
    }

    /** Continues past the held stop; one request at a time. */
    fun continuePastStop(tripId: String, stopId: String) {
        // Requests for another trip or stop, outside GUIDANCE, or while one is in flight are
        // ignored. This keeps a stale alert tap from skipping the wrong stop.
        if (continueInFlight || tripId != state.tripId || stopId != heldStopId ||
            state.phase != CarTripPhase.GUIDANCE
        ) {
            CarLog.i("[aa] continuePastStop ignored trip=$tripId stop=$stopId (stale or in flight)")
            return
        }
        // Setting the flag and repainting lets the card show the request as pending.
        continueInFlight = true
        refreshStopStrip()
        client.call(
            CarTripMethod.CONTINUE_PAST_STOP,
            linkedMapOf("tripSessionId" to tripId, "heldStopId" to stopId),
        ) { outcome ->
            continueInFlight = false
            if (!live) return@call
            refreshStopStrip()
            val trip = if (outcome.ok) CarTripWire.activeTrip(outcome) else null
            if (outcome.ok) {
                CarLog.i("[aa] continuePastStop ok=1 stop=$stopId")
                // The returned trip is adopted only if it is still the same trip, because the
                // service answer can arrive after the trip changed.
                if (trip != null && state.tripId == tripId) {
                    activeTrip = trip
                    adoptTripStops(trip)
                }
            } else {
                CarLog.w("[aa] continuePastStop ok=0 stop=$stopId error=${outcome.errorCode}")
                ui.notice("stopContinueFailed")
                // Still held: present the stop alert again.
                if (heldStopId == stopId && state.tripId == tripId) {
                    // Resetting the presented key makes `presentHeldStop` show the alert again.
                    // With the same key it would return early.
                    presentedStop = null
                    presentHeldStop()
                }
            }
        }
    }

    private fun forgetTripStops() {
        // Clears every stop field and dismisses an open stop alert. The map's route is cleared
        // separately by the ClearRoute effect that calls this.
        tripStops = emptyList()
        completedStopIds = emptySet()
        testDrive?.setStops(emptyList(), emptySet())
        heldStopId = null
        continueInFlight = false
        if (presentedStop != null) ui.dismissStopAlert()
        presentedStop = null
        refreshStopStrip()
    }

    /** Opens the charging-plan list for the current preview; filters reset on a new pick. */
    fun openChargingPlan() {
        if (state.phase != CarTripPhase.PREVIEW || state.plan == null) return
        // Filters survive reopening the list for the same pick and reset once a new destination
        // was picked.
        if (chargingPlanFiltersPick != state.pickSerial) {
            chargingPlanFilters.clear()
            chargingPlanFiltersPick = state.pickSerial
        }
        // Records when the list was opened, on the scheduler clock.
        chargingPlanOpenedAtMs = scheduler.elapsedMs()
        requestChargingPlan()
    }

    /** The serial bump makes any answer still in flight stale. */
    fun closeChargingPlanByDriver() {
        chargingPlan = null
        // Bumping the serial drops the answer of a request still in flight, so the list cannot
        // reopen by itself.
        chargingPlanSerial++
        ui.closeChargingPlan()
    }

    fun toggleChargingPlanFilter(filterId: String) {
        if (chargingPlan == null) return
        // Precedence: the local override, then the page's current value, then false. If the page
        // reports "fast" as true and there is no override, the toggle stores false.
        val current = chargingPlanFilters[filterId] ?: chargingPlan?.filters?.get(filterId) ?: false
        chargingPlanFilters[filterId] = !current
        requestChargingPlan()
    }

    private fun planIdentity(): LinkedHashMap<String, Any?>? {
        val plan = state.plan ?: return null
        val routeChoiceId = state.selectedRouteChoiceId ?: return null
        // The plan, revision and route id identify the preview. Filter entries are merged in as
        // extra top-level keys.
        return linkedMapOf<String, Any?>(
            "planId" to plan.planId,
            "planRevision" to plan.planRevision,
            "routeChoiceId" to routeChoiceId,
        ).apply { putAll(chargingPlanFilters) }
    }

    private fun requestChargingPlan() {
        val args = planIdentity() ?: return
        // Every request takes a new serial. Only the answer to the latest request, still in
        // PREVIEW, is applied.
        val serial = ++chargingPlanSerial
        client.call(CarTripMethod.CHARGING_PLAN, args) { outcome ->
            if (!live || serial != chargingPlanSerial || state.phase != CarTripPhase.PREVIEW) return@call
            val page = if (outcome.ok) CarChargingPlanPage.parse(outcome.response?.get("chargingPlan")) else null
            if (page == null) {
                CarLog.w("[aa] chargingPlan failed error=${outcome.errorCode ?: "malformed"}")
                ui.notice(outcome.errorCode ?: "chargingPlanFailed")
                return@call
            }
            // An open list whose rows cannot be refreshed in place, as
            // `CarChargingPlanRows.refreshesInPlace` decides, is closed instead.
            val open = chargingPlan
            // An open list whose rows changed is closed rather than refreshed in place.
            if (open != null &&
                !CarChargingPlanRows.refreshesInPlace(open, page, chargingPlanVisit)
            ) {
                closeChangedChargingPlan("filter")
                return@call
            }
            // Visit rows restart only when the list was closed, so reopening starts a fresh visit
            // while refreshes keep it.
            if (open == null) chargingPlanVisit = CarVisitRows()
            chargingPlan = page
            CarLog.i(
                "[aa] chargingPlan rows=${page.stationRows.size} selected=${page.selectedStopIds.size} " +
                    "atLimit=${if (page.atStopLimit) 1 else 0}",
            )
            ui.showChargingPlan()
        }
    }

    private fun closeChangedChargingPlan(by: String) {
        CarLog.i("[aa] chargingPlan rows changed by=$by -> list closed (re-open shows them)")
        chargingPlan = null
        chargingPlanSerial++
        ui.closeChargingPlan()
        ui.notice("chargingPlanChanged")
    }

    /** One toggle in flight at a time; the answer carries the replanned preview. */
    fun toggleChargingStop(stationId: String) {
        if (toggleInFlight != null) {
            CarLog.i("[aa] toggleChargingStop ignored station=$stationId (one in flight)")
            return
        }
        // Without a plan identity the toggle is dropped before the in-flight flag is set.
        val args = planIdentity() ?: return
        args["stationId"] = stationId
        toggleInFlight = stationId
        // The serial captured here shows whether the list the driver saw is still the same one
        // when the answer arrives.
        val requestedSerial = chargingPlanSerial
        // Repaints right away so the list can show the station as in flight.
        ui.showChargingPlan()
        client.call(CarTripMethod.TOGGLE_CHARGING_STOP, args) { outcome ->
            toggleInFlight = null
            if (!live || state.phase != CarTripPhase.PREVIEW) return@call
            val listStillPreviousIdentity =
                chargingPlan != null && requestedSerial == chargingPlanSerial
            val nativePlan = if (outcome.ok) CarTripWire.parsePlan(outcome.response) else null
            val message = if (outcome.ok) {
                CarChargingPlanPage.parse(outcome.response?.get("chargingPlan"))
            } else {
                null
            }
            if (nativePlan != null) {
                val routeChoiceId = CarPayloadValidators.token(outcome.response?.get("routeChoiceId"))
                // The replanned preview is adopted only if the state machine accepts it. The map
                // and the phone offer follow only then.
                if (state.adoptReplannedPlan(nativePlan, routeChoiceId)) {
                    map.showPreview(nativePlan.routes, state.selectedRouteChoiceId)
                    syncCarPlanOffer()
                }
                // The list is updated in place only if it is still the same list and its rows
                // allow in-place refresh. Otherwise, after a successful replan, it is closed.
                val listChanged =
                    message != null && listStillPreviousIdentity &&
                        chargingPlan?.let { !CarChargingPlanRows.refreshesInPlace(it, message, chargingPlanVisit) } == true
                if (message != null && listStillPreviousIdentity && !listChanged) {
                    chargingPlan = message
                }
                CarLog.i(
                    "[aa] toggleChargingStop station=$stationId stops=${message?.selectedStopIds?.size ?: -1} " +
                        "routes=${nativePlan.routes.size}",
                )
                if (listChanged) closeChangedChargingPlan("toggle") else if (listStillPreviousIdentity) ui.showChargingPlan()
                ui.tripChanged()
            } else {
                CarLog.w("[aa] toggleChargingStop failed station=$stationId error=${outcome.errorCode ?: "malformed"}")
                ui.notice(outcome.errorCode ?: "chargingPlanFailed")
                if (listStillPreviousIdentity) ui.showChargingPlan()
            }
        }
    }


    /** GO from a preview first asks the direct-start port to prepare; the start follows only
     * when it admits and the preview did not change meanwhile. */
    fun go() {
        val destination = state.destination
        // Outside a complete preview, GO goes straight to the state machine, which decides what it
        // means in that phase.
        if (state.phase != CarTripPhase.PREVIEW || destination == null || state.plan == null) {
            apply(state.go())
            return
        }
        if (goPreparing) {
            CarLog.i("[cp-go] go ignored (prepare in flight)")
            return
        }
        // The request id is opaque. Together with the serial captured next, it lets the callback
        // tell whether this preview is still current.
        goPreparing = true
        val requestId = CarTripClient.newOpaqueId("aa-go")
        val wireDestination = destinationWithCoordinates(destination)
        val claimedSerial = state.pickSerial
        CarLog.i("[cp-go] go prepare request=$requestId")
        directStart.prepare(requestId, wireDestination) { admitted ->
            goPreparing = false
            // Every exit that does not start the trip resolves the request as not committed, so
            // the port never waits forever.
            if (!live) {
                directStart.resolve(requestId, false)
                return@prepare
            }
            if (!admitted) {
                CarLog.i("[cp-go] go prepareDeclined reason=browseCustody")
                directStart.resolve(requestId, false)
                ui.notice("startFailed")
                return@prepare
            }
            // The preview changed while the request was being prepared.
            if (state.pickSerial != claimedSerial) {
                CarLog.i("[cp-go] go dropped reason=previewChanged")
                directStart.resolve(requestId, false)
                return@prepare
            }
            // The state machine can refuse the start, in which case it returns NONE. Otherwise the
            // request id is kept until `apply` leaves STARTING.
            val result = state.go()
            if (result == CarTripResult.NONE) {
                directStart.resolve(requestId, false)
                return@prepare
            }
            directStartRequestId = requestId
            apply(result)
        }
    }

    private fun destinationWithCoordinates(destination: CarDestination): CarDestination {
        // A destination without coordinates takes the selected route's last lat,lng pair. With
        // fewer than 2 coordinates it is returned unchanged.
        if (destination.lat != null && destination.lng != null) return destination
        val route = state.plan?.routes?.firstOrNull {
            it.routeChoiceId == state.selectedRouteChoiceId
        } ?: return destination
        if (route.coordinates.size < 2) return destination
        return destination.copy(
            lat = route.coordinates[route.coordinates.size - 2],
            lng = route.coordinates[route.coordinates.size - 1],
        )
    }

    /** Resolves the open direct-start request once the start left STARTING. */
    private fun resolveDirectStartIfSettled() {
        val requestId = directStartRequestId ?: return
        // Still starting, so the request stays open until a later `apply` sees the outcome.
        if (state.phase == CarTripPhase.STARTING) return
        directStartRequestId = null
        // Only GUIDANCE or ROUTE_KEPT count as committed. Any other phase after STARTING reports a
        // failed start.
        val committed = state.phase == CarTripPhase.GUIDANCE ||
            state.phase == CarTripPhase.ROUTE_KEPT
        CarLog.i("[cp-go] go resolved request=$requestId committed=${if (committed) 1 else 0}")
        directStart.resolve(requestId, committed)
    }
    // A phone-led trip is held through the authority. A car trip follows the state machine.
    fun exit() { if (phoneLed) exitPhoneTrip() else apply(state.exit()) }
    fun back() {
        if (phoneLed) {
            // Back only holds an active phone trip. A held or degraded one ignores it so it is not
            // held twice.
            if (!phoneHeld && !phoneDegraded) exitPhoneTrip()
            else CarLog.i("[aa] guidance back ignored phone=${if (phoneHeld) "held" else "degraded"}")
            return
        }
        apply(state.back())
    }
    fun resume() { apply(state.resume()) }
    fun endByDriver() {
        if (phoneLed) {
            CarLog.i("[aa] endTrip tap phoneLed trip=${phoneTripId ?: "-"}")
            endPhoneTrip(NavigationTripTerminalReason.CP_EXIT, "driver")
            return
        }
        CarLog.i(
            "[aa] endTrip tap phase=${state.phase} trip=${state.tripId ?: "-"} " +
                "resumePending=${if (state.resumePending) 1 else 0}",
        )
        // The result is applied even when it is NONE, so the follow-up syncs still run.
        val result = state.end("driver")
        if (result == CarTripResult.NONE) {
            CarLog.i("[aa] endTrip tap ignored phase=${state.phase} trip=${state.tripId ?: "-"}")
        }
        apply(result)
    }

    /**
     * Adds a charging stop requested by the phone to the car's guided trip. Refused without a
     * car-led guidance trip, for another trip, or while another such request is in flight.
     */
    fun addChargingStopFromPhone(
        stationId: String,
        tripId: String,
        completion: (Boolean, String?) -> Unit,
    ) {
        val reject = { why: String -> completion(false, why) }
        // The phone can add stops only to a car-led guidance trip. Every refusal calls the
        // completion with a reason.
        if (!live || phoneLed || state.phase != CarTripPhase.GUIDANCE || state.tripId == null) {
            CarLog.i("[aa] phoneAdd dropped why=noTrip station=$stationId phase=${state.phase}")
            reject("noTrip")
            return
        }
        if (tripId != state.tripId) {
            CarLog.i("[aa] phoneAdd dropped why=staleTrip station=$stationId trip=$tripId active=${state.tripId}")
            reject("staleTrip")
            return
        }
        if (phoneAddStopInFlight) {
            CarLog.i("[aa] phoneAdd refused why=inFlight station=$stationId")
            reject("busy")
            return
        }
        phoneAddStopInFlight = true
        CarLog.i("[aa] phoneAdd requested station=$stationId trip=$tripId")
        // The call reuses the charging-stop toggle with "addOnly" and the trip id, so it adds to
        // the guided trip and never removes a stop.
        client.call(
            CarTripMethod.TOGGLE_CHARGING_STOP,
            linkedMapOf<String, Any?>("stationId" to stationId, "tripSessionId" to tripId, "addOnly" to true),
        ) { outcome ->
            phoneAddStopInFlight = false
            if (outcome.ok) {
                CarLog.i("[aa] phoneAdd ok station=$stationId")
                completion(true, null)
            } else {
                CarLog.w("[aa] phoneAdd failed station=$stationId error=${outcome.errorCode}")
                reject(outcome.errorCode ?: "nativeRefused")
            }
        }
    }

    /** Ends the car-led trip at the phone's request. */
    fun endFromPhone(completion: (Boolean) -> Unit) {
        if (!live || phoneLed) {
            completion(false)
            return
        }
        CarLog.i("[aa] endTrip phoneCover phase=${state.phase} trip=${state.tripId ?: "-"}")
        val result = state.end("phoneCompanionClose")
        // A NONE result still reports success when the trip is already ENDING, because an end is
        // then under way.
        if (result == CarTripResult.NONE) {
            completion(state.phase == CarTripPhase.ENDING)
            return
        }
        apply(result)
        completion(true)
    }

    /** Keeps this runtime alive across a car disconnect while a car-led guidance trip runs. */
    fun retainForContinuation(onEnded: (String) -> Unit): Boolean {
        if (!retainable()) return false
        // The navigation host is detached and the trip foreground started so guidance continues
        // headless.
        retained = true
        onContinuationEnded = onEnded
        navigation.detachHost()
        tripForeground.start("retain")
        CarLog.i(
            "[cptrip] service runtime RETAINED across car disconnect trip=${state.tripId} " +
                "seq=${activeTrip?.eventSequence ?: -1L}",
        )
        return true
    }

    /** Holds the trip foreground while guiding or route kept, and releases it when no trip is
     * active. */
    private fun syncTripForeground() {
        val guidingOrKept = state.phase == CarTripPhase.GUIDANCE ||
            state.phase == CarTripPhase.ROUTE_KEPT
        // The foreground is started once on entering GUIDANCE or ROUTE_KEPT, tagged by the phase
        // at that moment.
        if (guidingOrKept && !tripForegroundHeld) {
            tripForegroundHeld = true
            tripForeground.start(if (state.phase == CarTripPhase.GUIDANCE) "guidance" else "routeKept")
            return
        }
        // It is released only when no trip is active and no handover retention is pending, because
        // a pending handover holds it too.
        if (!state.tripActive && tripForegroundHeld && !handoverRetainPending) {
            tripForegroundHeld = false
            tripForeground.stop("terminal")
        }
    }

    /** Releases a retained runtime: closes it and reports the reason to the retainer. */
    fun releaseContinuation(reason: String) {
        if (!retained) return
        retained = false
        CarLog.i("[cptrip] service runtime RELEASED reason=$reason trip=${state.tripId ?: "-"}")
        // The callback is taken and cleared before `close`, then invoked with the reason, so it
        // runs exactly once after the runtime is closed.
        val ended = onContinuationEnded
        onContinuationEnded = null
        close()
        ended?.invoke(reason)
    }

    /** Waits for the recovery to claim the handed-over trip, bounded by the handover budget. */
    fun awaitHandover(tripId: String, onSettled: (Boolean) -> Unit) {
        pendingHandoverTripId = tripId
        // A new wait replaces any earlier callback and restarts the 20 s budget.
        onHandoverSettled = onSettled
        scheduler.remove(handoverBudget)
        scheduler.postDelayed(handoverBudget, HANDOVER_BUDGET_MS)
    }

    /** Retains this runtime headless while a handover is still pending. */
    fun retainPendingHandover(onEnded: (String) -> Unit): Boolean {
        // This applies only to a live, unretained, car-led runtime with a handover pending. The
        // foreground is started only if not already held.
        val tripId = pendingHandoverTripId ?: return false
        if (!live || retained || phoneLed) return false
        retained = true
        handoverRetainPending = true
        onContinuationEnded = onEnded
        navigation.detachHost()
        if (!tripForegroundHeld) {
            tripForegroundHeld = true
            tripForeground.start("handover")
        }
        CarLog.i(
            "[cptrip] handover RETAINED while recovering trip=$tripId " +
                "connected=${if (connected) 1 else 0} ready=${if (client.ready) 1 else 0}",
        )
        return true
    }

    /** The single exit of every handover outcome. */
    private fun settleHandover(by: String) {
        // Runs once per handover. Whether it was triggered by recovery, reconciliation or the
        // budget, it clears the pending id, the timer and the callback first.
        val tripId = pendingHandoverTripId ?: return
        pendingHandoverTripId = null
        scheduler.remove(handoverBudget)
        val settled = onHandoverSettled
        onHandoverSettled = null
        // The trip counts as claimed only if guidance runs for exactly the handed-over trip id.
        val claimed = state.phase == CarTripPhase.GUIDANCE && state.tripId == tripId
        val retained = handoverRetainPending
        handoverRetainPending = false
        CarLog.i(
            "[cptrip] handover settled trip=$tripId by=$by claimed=${if (claimed) 1 else 0} " +
                "headless=${if (retained) 1 else 0} phase=${state.phase}",
        )
        if (retained) {
            // A headless runtime that did not claim the trip is torn down.
            if (claimed && retainable()) {
                CarLog.i("[cptrip] handover completed headless trip=$tripId")
            } else {
                CarLog.i("[cptrip] handoverAborted trip=$tripId by=$by phase=${state.phase}")
                onSessionDestroy { releaseContinuation("handoverAborted") }
            }
            return
        }
        // The caller hears success only when the trip was claimed and the phone cover was
        // published for that same trip.
        settled?.invoke(claimed && phoneCoverTripId == tripId)
    }

    /** Publishes the service trip's guidance snapshot to the phone. */
    private fun publishPhoneCover(
        tripId: String,
        eventSequence: Long,
        trip: CarActiveTrip?,
        guidanceRaw: Any?,
        speedMetersPerSecond: Double? = null,
    ) {
        // Nothing is published without the trip's raw payload or a guidance map.
        trip ?: return
        val raw = trip.raw ?: return
        val guidanceMap = guidanceRaw as? Map<*, *> ?: return
        val enriched = guidanceMap.toMutableMap()
        // A snapshot without speed takes the given speed or the trip's last pose speed.
        if (enriched["speedMetersPerSecond"] == null) {
            val fill = speedMetersPerSecond
                ?: ((raw["lastPose"] as? Map<*, *>)?.get("speedMetersPerSecond") as? Number)?.toDouble()
            if (fill != null) enriched["speedMetersPerSecond"] = fill
        }
        // The id is remembered so that `clearPhoneCover` and handover settling refer to the trip
        // actually published.
        phoneCoverTripId = tripId
        phoneDirections.publishService(tripId, eventSequence, raw, enriched)
    }

    private var phoneCoverTripId: String? = null

    private fun clearPhoneCover() {
        // Clears only a cover that was published, and only once.
        val tripId = phoneCoverTripId ?: return
        phoneCoverTripId = null
        phoneDirections.clearService(tripId)
    }

    fun recenter() { map.resumeFollow() }
    /** Listeners run after each successful session open. */
    fun addReadyListener(listener: () -> Unit) {
        readyListeners.add(listener)
    }

    fun removeReadyListener(listener: () -> Unit) {
        readyListeners.remove(listener)
    }

    fun search(query: String, onResult: (List<CarSearchResult>?, String?) -> Unit) {
        // Search is refused until a session is open and the client is ready. The callback then
        // gets null results and "notReady".
        if (!searchReady) {
            CarLog.i("[aa] search refused reason=notReady")
            onResult(null, "notReady")
            return
        }
        client.call(CarTripMethod.SEARCH_DESTINATIONS, CarTripWire.searchArguments(query, lastFix(), languageCode())) { outcome ->
            if (!live) return@call
            val results = CarTripWire.parseSearch(outcome.response)
            CarLog.i("[aa] search results n=${results?.size ?: -1} error=${outcome.errorCode ?: "-"}")
            // With results the error is null. Without results it is the service error code, or
            // "failed" when none was given.
            onResult(results, outcome.errorCode.takeIf { results == null } ?: if (results == null) "failed" else null)
        }
    }

    /** The host stopped navigation: a phone-led trip is ended, a car-led one goes through the
     * state machine. */
    fun onStopNavigation() {
        CarLog.i("[aa] onStopNavigation phase=${state.phase}${if (phoneLed) " phoneLed=1" else ""}")
        // A phone-led trip ends through the authority with SYSTEM_CANCEL. In both cases the
        // navigation host is told first that it stopped.
        if (phoneLed) {
            navigation.hostStopped()
            endPhoneTrip(NavigationTripTerminalReason.SYSTEM_CANCEL, "hostStopNavigation")
            return
        }
        navigation.hostStopped()
        apply(state.onStopNavigation())
    }

    fun onNavigationIntent(action: String?, uri: String?, source: String): Boolean =
        live && navIntent.onIntent(action, uri, source)
    val navIntentPending: Boolean get() = navIntent.pendingUri != null
    private fun applyNavigationTarget(target: CarNavTarget) {
        when (target) {
            is CarNavTarget.Coords -> {
                CarLog.i("[aa] navIntent applied kind=coords")
                // A coordinate target is picked like a search result. Without a label it is shown
                // as "lat, lng" with five decimals.
                pick(
                    CarDestination(
                        placeId = CarTripWire.stationPlaceId(target.lat, target.lng),
                        label = target.label ?: String.format(Locale.US, "%.5f, %.5f", target.lat, target.lng),
                        lat = target.lat,
                        lng = target.lng,
                        stationId = null,
                    ),
                )
            }
            is CarNavTarget.Query -> {
                // A query never interrupts an active trip. Instead a "tripActive" notice is
                // applied.
                if (state.tripActive) {
                    apply(CarTripResult(listOf(CarTripEffect.Notice("tripActive"))))
                    return
                }
                // An open preview closes before the search opens.
                if (state.phase in PREVIEW_PHASES) {
                    CarLog.i("[aa] navIntent closes the preview phase=${state.phase}")
                    apply(state.notNow())
                }
                CarLog.i("[aa] navIntent applied kind=query len=${target.query.length}")
                if (live) ui.openSearch(target.query)
            }
        }
    }

    /** Arms the test drive and announces it. */
    fun onAutoDriveEnabled() {
        CarLog.i("[aa] onAutoDriveEnabled")
        // Test drive is absent or the session is gone, so enabling does nothing.
        if (testDrive == null || !live) return
        testDrive.arm()
        announceTestDrive()
        syncTestDrive()
    }

    fun testDriveDetourOnce() {
        if (live) testDrive?.armDetour()
    }

    val testDriveLatched: Boolean get() = testDrive?.latched == true
    val testDriveDetourArmed: Boolean get() = testDrive?.detourPending == true

    /** Announced to the bridge once, while the test drive is latched. */
    private var testDriveAnnounced = false
    private fun announceTestDrive() {
        // Announced only once per controller, and only after the bridge is ready. `onBridgeReady`
        // retries the announcement.
        if (testDrive != null && testDrive.latched && !testDriveAnnounced && bridgeReady && live) {
            testDriveAnnounced = true
            bridge.testDrive(true)
        }
    }

    /** Starts, pauses or stops the test drive to match the trip phase. */
    private fun syncTestDrive() {
        testDrive ?: return
        // GUIDANCE starts a latched test drive along the active trip and unpauses it. ROUTE_KEPT
        // and ENDING pause it. BROWSE and the preview phases stop a running one with the last end
        // reason.
        when (state.phase) {
            CarTripPhase.GUIDANCE -> {
                if (testDrive.latched && !testDrive.running) {
                    val trip = activeTrip
                    val fix = lastFix()
                    // Stops and the held stop are pushed only when the start succeeded. A failed
                    // start leaves the test drive idle.
                    if (trip != null && testDrive.start(state.tripId, trip.coordinates,
                            fix?.lat, fix?.lng)
                    ) {
                        testDrive.setStops(tripStops, completedStopIds)
                        testDrive.setHeld(heldStopId != null, heldStopId)
                    }
                }
                testDrive.setPaused(false)
            }
            CarTripPhase.ROUTE_KEPT, CarTripPhase.ENDING -> testDrive.setPaused(true)
            // STARTING leaves the test drive as it is until the start resolves.
            CarTripPhase.STARTING -> Unit
            else -> if (testDrive.running) testDrive.stop(testDriveEndReason)
        }
    }

    // Set by `end` from the terminal reason, so the later stop in `syncTestDrive` reports why the
    // drive ended.
    private var testDriveEndReason = "tripEnded"

    fun apply(result: CarTripResult) {
        // After detach or close every result is dropped. Only a non-empty one is logged.
        if (!live) {
            if (result != CarTripResult.NONE) {
                CarLog.i("[aa] trip effects dropped (session gone) phase=${state.phase}")
            }
            return
        }
        when (result.screen) {
            CarScreenTransition.NONE -> {}
            CarScreenTransition.POP_TO_ROOT_PUSH_PREVIEW -> ui.popToRootAndPushPreview()
            CarScreenTransition.POP_TO_ROOT_PUSH_GUIDANCE -> ui.popToRootAndPushGuidance()
            CarScreenTransition.POP_TO_ROOT -> ui.popToRoot()
        }
        // The screen transition comes before the effects, so effect callbacks see the new screen.
        // The syncs below then read the phase the effects produced.
        result.effects.forEach { run(it) }
        syncPreTripIdentity()
        syncCarPlanOffer()
        // Outside the pre-trip phases there is no phone-origin preview.
        if (state.phase !in PRE_TRIP_PHASES) previewPhoneRevision = null
        // Resolved right after the effects, so a start that left STARTING reports its outcome to
        // the port in the same pass.
        resolveDirectStartIfSettled()
        // The charging-plan list is tied to PREVIEW. Any other phase closes it and bumps the
        // serial, so answers still in flight are dropped.
        if (state.phase != CarTripPhase.PREVIEW && chargingPlan != null) {
            chargingPlan = null
            chargingPlanSerial++
            ui.closeChargingPlan()
        }
        presentHeldStop()
        // Reroute state and its alert only make sense in GUIDANCE, so every other phase resets
        // them.
        if (state.phase != CarTripPhase.GUIDANCE) {
            if (reroute != CarRerouteState.NONE) setReroute(CarRerouteState.NONE, "phase=${state.phase}")
            retractRerouteAlert()
        }
        // In BROWSE a navigation still running for the car is ended. A phone-led one keeps its
        // navigation.
        if (state.phase == CarTripPhase.BROWSE && navigation.started && !phoneLed) {
            navigation.end()
        }
        syncTripForeground()
        // A retained runtime is released once no trip is active.
        if (retained && !handoverRetainPending && !state.tripActive) {
            scheduler.post { releaseContinuation("terminal") }
        }
        syncTestDrive()
        // Reschedules the tick, which only keeps running outside BROWSE or while a phone trip
        // leads.
        scheduleTick()
        ui.tripChanged()
    }

    private var preTripPhase = CarTripPhase.BROWSE

    /**
     * Mints a pre-trip identity on entering PREVIEW and clears it when the pre-trip flow
     * returns to BROWSE.
     */
    private fun syncPreTripIdentity() {
        val phase = state.phase
        // Acts only on phase changes. A new identity is minted on each entry into PREVIEW, and it
        // is cleared only when BROWSE follows a pre-trip phase.
        if (phase == preTripPhase) return
        val previous = preTripPhase
        preTripPhase = phase
        if (phase == CarTripPhase.PREVIEW) {
            authority.mintPreTripIdentity()
        } else if (phase == CarTripPhase.BROWSE && previous in PRE_TRIP_PHASES) {
            authority.clearPreTripIdentity()
        }
    }

    private fun run(effect: CarTripEffect) {
        when (effect) {
            is CarTripEffect.Plan -> plan(effect)
            is CarTripEffect.Start -> start(effect)
            is CarTripEffect.End -> end(effect)
            is CarTripEffect.Hold -> {
                // While the map is guiding it keeps the route on screen. Otherwise the active
                // trip's route is painted as kept.
                if (map.guidanceActive) map.holdGuidanceKeepRoute()
                else activeTrip?.let { map.showRouteKept(it.coordinates, it.congestion) }
                // The hold is retried once, one second later, before recovery is requested.
                hold(effect.tripId, retry = true)
            }
            is CarTripEffect.Resume -> resume(effect.tripId)
            CarTripEffect.ClearRoute -> {
                // Clearing the route drops everything tied to the trip: phone cover, map route,
                // trip, guidance, stops and reroute state.
                clearPhoneCover()
                map.clearRoute()
                activeTrip = null
                guidance = null
                forgetTripStops()
                setReroute(CarRerouteState.NONE, "terminal")
                retractRerouteAlert()
            }
            CarTripEffect.NavigationStarted -> navigation.start()
            CarTripEffect.NavigationEnded -> navigation.end()
            CarTripEffect.SilenceVoice -> voice.silence()
            is CarTripEffect.Notice -> ui.notice(effect.reason)
        }
    }

    private fun hold(tripId: String, retry: Boolean) {
        // A refusal matters only while the same trip is still ROUTE_KEPT. The first refusal
        // retries after HOLD_RETRY_MS (1 s), and a second one asks the governor to recover.
        authority.hold(tripId) { ok ->
            if (ok) return@hold
            val stillHeld = live && state.tripId == tripId && state.phase == CarTripPhase.ROUTE_KEPT
            CarLog.w("[aa] hold refused trip=$tripId retry=${if (retry && stillHeld) 1 else 0}")
            if (!stillHeld) return@hold
            if (retry) {
                scheduler.postDelayed(
                    {
                        if (
                            live && state.tripId == tripId &&
                            state.phase == CarTripPhase.ROUTE_KEPT
                        ) {
                            hold(tripId, retry = false)
                        }
                    },
                    HOLD_RETRY_MS,
                )
            } else {
                governor.request("holdRefused")
            }
        }
    }

    // Each resume takes a new serial, so only the latest resume can settle.
    private var resumeSerial = 0

    private fun resume(tripId: String) {
        // The answer and the timeout race. The first one to arrive, if its serial is still
        // current, settles, removes the timeout and forwards to `onResumeAnswer`.
        val serial = ++resumeSerial
        var answered = false
        // A resume without an answer in time is settled as a timeout refusal.
        lateinit var timeout: Runnable
        val settle = { ok: Boolean, why: String ->
            if (!answered && serial == resumeSerial) {
                answered = true
                scheduler.remove(timeout)
                if (live) onResumeAnswer(tripId, ok, why)
            }
        }
        timeout = Runnable { settle(false, "timeout") }
        // With RESUME_ANSWER_BUDGET_MS (5 s), an answer arriving after 6 s is ignored and the
        // resume counts as refused with "timeout".
        scheduler.postDelayed(timeout, RESUME_ANSWER_BUDGET_MS)
        authority.resume(tripId) { ok -> settle(ok, if (ok) "ok" else "refused") }
    }

    private fun onResumeAnswer(tripId: String, ok: Boolean, why: String) {
        // An answer counts only while that same trip still waits for a resume.
        if (!state.resumePending || state.tripId != tripId) {
            CarLog.i("[aa] resume answer ignored trip=$tripId why=$why phase=${state.phase}")
            return
        }
        val result = state.onResumeResult(tripId, ok)
        if (state.phase == CarTripPhase.GUIDANCE) {
            // Clearing the card key forces the next card refresh to paint, since guidance
            // restarts.
            lastCardKey = null
            // The map enters guidance before `apply`, so the effects and the publish run against
            // the guidance route.
            activeTrip?.let { map.enterGuidance(it.coordinates, it.congestion) }
            apply(result)
            publishTrip(force = true)
            return
        }
        if (ok) {
            CarLog.i("[aa] resume answered trip=$tripId but a phone trip is open -> hold")
            apply(result)
            return
        }
        CarLog.w("[aa] resume refused trip=$tripId why=$why -> routeKept")
        apply(result)
        // After the refused resume has been applied, recovery is requested to check the service's
        // view of the trip.
        governor.request("resumeRefused")
    }

    private fun plan(effect: CarTripEffect.Plan) {
        val fix = lastFix()
        // Without a fix there is no origin, so the plan fails at once as "locationUnavailable"
        // under the same serial.
        if (fix == null) {
            apply(state.onPlanResult(effect.serial, null, "locationUnavailable"))
            return
        }
        client.call(
            CarTripMethod.PLAN_TRIP,
            CarTripWire.planArguments(fix, effect.destination, languageCode()),
        ) { outcome ->
            if (!live) return@call
            val plan = CarTripWire.parsePlan(outcome.response)
            CarLog.i("[aa] planTrip ok=${if (plan != null) 1 else 0} routes=${plan?.routes?.size ?: 0} serial=${effect.serial}")
            val before = state.phase
            apply(state.onPlanResult(effect.serial, plan, outcome.errorCode))
            // The preview is painted only when this answer moved the phase from PREVIEW_LOADING to
            // PREVIEW, so a stale answer paints nothing.
            if (before == CarTripPhase.PREVIEW_LOADING) {
                plan?.takeIf { state.phase == CarTripPhase.PREVIEW }?.let {
                    map.showPreview(it.routes, state.selectedRouteChoiceId)
                }
            }
        }
    }

    private fun start(effect: CarTripEffect.Start) {
        // The start is bracketed as an adoption, like a recovery, so channel events during the
        // start are counted as buffered.
        custody.beginAdoption()
        client.call(
            CarTripMethod.START_TRIP,
            linkedMapOf<String, Any?>(
                "planId" to effect.plan.planId,
                "planRevision" to effect.plan.planRevision,
                "routeChoiceId" to effect.routeChoiceId,
            ),
        ) { outcome ->
            if (!live) return@call
            val trip = if (outcome.ok && outcome.status == "guidance") CarTripWire.activeTrip(outcome) else null
            val tripId = outcome.tripSessionId
            if (trip != null && tripId != null) {
                adoptStartedTrip(trip, tripId)
                return@call
            }
            // When the service may have started the trip anyway, a recovery decides the outcome
            // instead of reporting a failure.
            if (CarTripWire.startOutcomeAmbiguous(outcome)) {
                CarLog.w(
                    "[aa] startTrip ambiguous error=${outcome.errorCode ?: "-"} " +
                        "status=${outcome.status ?: "-"} -> recover",
                )
                client.call(CarTripMethod.RECOVER_ACTIVE_TRIP) { recovered ->
                    if (!live) return@call
                    val recoveredTrip = if (recovered.ok && recovered.status == "guidance") {
                        CarTripWire.activeTrip(recovered)
                    } else {
                        null
                    }
                    val id = recovered.tripSessionId
                    if (recoveredTrip != null && id != null) {
                        CarLog.i("[aa] startTrip recovered trip=$id")
                        adoptStartedTrip(recoveredTrip, id)
                    } else {
                        custody.adoptionFailed()
                        apply(state.onStartResult(false, null, outcome.errorCode ?: "startFailed"))
                        // The governor is asked only when the recovery call itself failed. An ok
                        // answer with no trip is a clean failed start.
                        if (!recovered.ok) governor.request("startUnknown")
                    }
                }
                return@call
            }
            custody.adoptionFailed()
            apply(state.onStartResult(false, null, outcome.errorCode ?: "startFailed"))
        }
    }

    /** Binds a started (or recovered) trip. */
    private fun adoptStartedTrip(trip: CarActiveTrip, tripId: String) {
        // `arrival.reset` clears any arrival state left from a previous trip before this one
        // binds.
        activeTrip = trip
        guidance = trip.guidance
        arrival.reset()
        // A start the driver already cancelled is still reported to the state machine and adopted
        // by the custody, but the map and stops are skipped.
        if (state.startCancelled) {
            apply(state.onStartResult(true, tripId, null))
            custody.adopt(tripId, trip.eventSequence)
            return
        }
        map.onTripAlternatives(trip.alternatives)
        map.enterGuidance(trip.coordinates, trip.congestion)
        apply(state.onStartResult(true, tripId, null))
        // Stops are adopted after the state update so that `presentHeldStop` sees GUIDANCE and the
        // new trip id.
        adoptTripStops(trip)
        custody.adopt(tripId, trip.eventSequence)
        publishTrip(force = true)
        publishPhoneCover(tripId, trip.eventSequence, trip, trip.raw?.get("guidanceSnapshot"))
    }

    private fun end(effect: CarTripEffect.End) {
        // Maps the end reason for the test drive: "hostStopNavigation" gives "hostStop", a driver
        // end or cancel gives "end", and anything else gives "tripEnded".
        testDriveEndReason = when (effect.reason) {
            "hostStopNavigation" -> "hostStop"
            "driver", "driverCancel" -> "end"
            else -> "tripEnded"
        }
        // Arrival and voice are quieted at once, before the service answers.
        arrival.onEnding()
        voice.silence()
        // The terminal is submitted first; its answer does not block the end call.
        authority.submitTerminal(effect.tripId, terminalReasonFor(effect.reason)) {
            if (!live) return@submitTerminal
            sendEndTrip(effect)
        }
    }

    private fun sendEndTrip(effect: CarTripEffect.End) {
        // Only ok with status "ended" counts. A failed end keeps the custody, re-arms arrival and
        // asks the governor to recover.
        client.call(CarTripMethod.END_TRIP, mapOf("tripSessionId" to effect.tripId)) { outcome ->
            val ended = outcome.ok && outcome.status == "ended"
            CarLog.i("[aa] endTrip trip=${effect.tripId} reason=${effect.reason} ended=${if (ended) 1 else 0}")
            if (!live) return@call
            if (ended) {
                custody.release()
                arrival.reset()
            } else {
                arrival.onEndFailed()
                governor.request("endFailed")
            }
            apply(state.onEndResult(effect.tripId, ended))
            // If the failed end left the same trip ROUTE_KEPT, it is held again with one retry.
            if (!ended && state.phase == CarTripPhase.ROUTE_KEPT && state.tripId == effect.tripId) {
                hold(effect.tripId, retry = true)
            }
        }
    }

    /**
     * Recovery requested by the governor: re-adopts the service's active trip, or ends the
     * local trip when the service reports none.
     */
    private fun repairRecover(reason: String) {
        // Every exit calls `governor.onAnswered`, with true only when the service answered. A
        // session gone mid-call also counts as not answered.
        custody.beginAdoption()
        client.call(CarTripMethod.RECOVER_ACTIVE_TRIP) { outcome ->
            if (!live) {
                governor.onAnswered(false); return@call
            }
            val trip = if (outcome.ok && outcome.status == "guidance") CarTripWire.activeTrip(outcome) else null
            val tripId = outcome.tripSessionId
            if (trip != null && tripId != null) {
                // Coordinates are compared by content. An unchanged route avoids repainting
                // alternatives and the guidance route, and avoids resetting the test drive route.
                val alreadyPainted = activeTrip?.coordinates?.contentEquals(trip.coordinates) == true
                activeTrip = trip
                if (!alreadyPainted) map.onTripAlternatives(trip.alternatives)
                adoptTripStops(trip)
                trip.guidance?.let { guidance = it }
                custody.adopt(tripId, trip.eventSequence)
                governor.onAnswered(true)
                if (!alreadyPainted && state.phase == CarTripPhase.GUIDANCE) {
                    map.installGuidanceRoute(trip.coordinates, trip.congestion)
                }
                if (!alreadyPainted) testDrive?.onRoute(trip.coordinates)
                val routeKept = trip.phase == HELD_JOURNAL_PHASE
                // The state machine returns NONE when the trip is not orphaned. A route-kept trip
                // of the same id that is not waiting to resume is held again instead.
                val recovered = state.onOrphanRecovered(tripId, routeKept)
                if (recovered != CarTripResult.NONE) {
                    CarLog.i("[aa] guidanceRecover orphan trip=$tripId -> ${if (routeKept) "routeKept" else "guidance"}")
                    if (!routeKept && !map.guidanceActive) {
                        map.enterGuidance(trip.coordinates, trip.congestion)
                    }
                    apply(recovered)
                } else if (
                    state.phase == CarTripPhase.ROUTE_KEPT &&
                    state.tripId == tripId && !state.resumePending
                ) {
                    CarLog.i("[aa] guidanceRecover routeKept trip=$tripId -> hold")
                    hold(tripId, retry = true)
                }
            } else if (outcome.ok) {
                // The service has no trip, so the local trip ends as successfully ended.
                custody.adoptionFailed()
                governor.onAnswered(true)
                val dying = state.tripId
                custody.release()
                if (dying != null) apply(state.onEndResult(dying, true))
            } else {
                custody.adoptionFailed()
                governor.onAnswered(false)
                CarLog.w("[aa] guidanceRecover reason=$reason failed error=${outcome.errorCode}")
            }
        }
    }

    private fun setReroute(next: CarRerouteState, why: String) {
        val previous = reroute
        // Repeated states are ignored, so the phone and the backstop hear only changes.
        if (next == previous) return
        reroute = next
        CarLog.i("[aa] reroute state=$why -> $next")
        phoneDirections.rerouteState(
            when (next) {
                CarRerouteState.NONE -> "idle"
                CarRerouteState.REROUTING -> "started"
                CarRerouteState.OFFLINE -> "offline"
                CarRerouteState.FAILED -> "failed"
            },
            rerouteRetryInSeconds.takeIf {
                next == CarRerouteState.FAILED || next == CarRerouteState.OFFLINE
            },
        )
        // The backstop is armed only when leaving NONE. A move from REROUTING to FAILED at 5 s
        // does not extend it, so it still fires at 12 s.
        if (previous == CarRerouteState.NONE && next != CarRerouteState.NONE) {
            scheduler.remove(rerouteBackstop)
            scheduler.postDelayed(rerouteBackstop, REROUTE_BACKSTOP_MS)
        }
        if (next == CarRerouteState.NONE) {
            scheduler.remove(rerouteBackstop)
            // Returning to idle from FAILED or OFFLINE takes down their alert.
            if (previous == CarRerouteState.FAILED || previous == CarRerouteState.OFFLINE) retractRerouteAlert()
        }
    }

    private fun retractRerouteAlert() {
        if (!rerouteAlertRequested) return
        rerouteAlertRequested = false
        ui.dismissRerouteAlert()
    }

    /** Whether the reroute alert is currently shown. */
    private var rerouteAlertRequested = false

    /** Retry delay of the last failed or offline reroute status. */
    private var rerouteRetryInSeconds: Int? = null

    /** Forces the reroute state back to idle when no clear arrived within the backstop window. */
    private fun onRerouteBackstop() {
        // The backstop acts only if the reroute is still not cleared. It then forces idle and
        // republishes, so the card cannot stay paused.
        if (!live || reroute == CarRerouteState.NONE) return
        forcedRerouteResumes += 1
        CarLog.w(
            "[aa] reroute backstop fired after ${REROUTE_BACKSTOP_MS}ms state=$reroute -> idle " +
                "(forced=$forcedRerouteResumes)",
        )
        setReroute(CarRerouteState.NONE, "forced")
        publishTrip(force = true)
        refreshCardIfChanged(force = true)
        ui.tripChanged()
    }

    /** Number of times the backstop forced the reroute state back to idle. */
    var forcedRerouteResumes = 0
        private set

    /** Handles one guidance event from the custody. */
    private fun onGuidanceEvent(event: CarWireEvent) {
        // Events that arrive after detach or close are dropped.
        if (!live) return
        when (event) {
            is CarWireEvent.Pose -> {
                // Decorations follow the pose in STARTING, GUIDANCE and ROUTE_KEPT. The rest of
                // the pose handling runs only in GUIDANCE.
                if (state.phase in DECORATION_PHASES) {
                    map.onDecorations(event.payload)
                }
                if (state.phase == CarTripPhase.GUIDANCE) { event.guidance?.let { guidance = it }
                    // A pose that is back on route ends a reroute still in progress, even if no
                    // "cleared" status arrives.
                    if (reroute == CarRerouteState.REROUTING && event.guidance?.offRoute == false) {
                        setReroute(CarRerouteState.NONE, "onRoute")
                    }
                    val durable = event.payload["durableState"] as? Map<*, *>
                    // Progress along the route is read from the durable state only when it
                    // validates as non-negative.
                    val progress = CarPayloadValidators.nonNegative(durable?.get("progressAlongRouteMeters"))
                    map.applyServicePose(event.pose, event.guidance, progress)
                    if (event.guidance != null) {
                        // The phone cover is refreshed only on poses that carry guidance, using
                        // the pose speed.
                        publishPhoneCover(
                            event.tripSessionId,
                            event.eventSequence,
                            activeTrip,
                            event.payload["guidance"],
                            event.pose.speedMetersPerSecond,
                        )
                    }
                    onDurableStops(event.payload["durableState"] as? Map<*, *>)
                    // Arrival is ticked with the service's arrival flag and whether the guidance
                    // screen is in front.
                    arrival.onTick(
                        state.tripId,
                        event.guidance?.arrivedAtDestination == true,
                        state.phase == CarTripPhase.ENDING,
                        frontmost(),
                    )
                    // Both calls are unforced: the host update and the card repaint skip when
                    // nothing visible changed.
                    publishTrip(false)
                    refreshCardIfChanged(false)
                }
            }
            is CarWireEvent.RouteAdopted -> {
                // A new route replaces the trip, clears any reroute, repaints the route and
                // alternatives, and re-adopts the stops.
                activeTrip = event.activeTrip
                event.activeTrip.guidance?.let { guidance = it }
                setReroute(CarRerouteState.NONE, "routeAdopted")
                retractRerouteAlert()
                map.installGuidanceRoute(event.activeTrip.coordinates, event.activeTrip.congestion)
                testDrive?.onRoute(event.activeTrip.coordinates)
                map.onTripAlternatives(event.activeTrip.alternatives)
                adoptTripStops(event.activeTrip)
                if (state.phase == CarTripPhase.GUIDANCE) {
                    event.pose?.let { map.applyServicePose(it, guidance, null) }
                }
                publishTrip(true)
                ui.tripChanged()
            }
            is CarWireEvent.RerouteStatus -> {
                if (state.phase != CarTripPhase.GUIDANCE) {
                    CarLog.i("[aa] reroute state=${event.state} ignored phase=${state.phase}")
                    return
                }
                // "started" means rerouting. "failed" means OFFLINE when the code equals
                // "rerouteOffline", ignoring case, and FAILED otherwise. "cleared" means idle.
                // "failed" without a code, or any other state, is ignored.
                val next = when (event.state) {
                    "started" -> CarRerouteState.REROUTING
                    "failed" -> event.code?.let {
                        if (it.equals(REROUTE_OFFLINE_CODE, ignoreCase = true)) CarRerouteState.OFFLINE else CarRerouteState.FAILED
                    }
                    "cleared" -> CarRerouteState.NONE
                    else -> null
                }
                if (next == null) {
                    CarLog.i("[aa] reroute state=${event.state} ignored (unknown or no code)")
                    return
                }
                // The retry delay is stored before `setReroute`, which sends it to the phone.
                rerouteRetryInSeconds = event.retryInSeconds
                setReroute(next, event.state)
                // A cleared status always retracts the alert, even if the state was already idle.
                if (event.state == "cleared") retractRerouteAlert()
                if (next == CarRerouteState.FAILED || next == CarRerouteState.OFFLINE) {
                    CarLog.i("[aa] reroute alert shown code=${event.code}")
                    rerouteAlertRequested = true
                    ui.showRerouteAlert(next == CarRerouteState.OFFLINE, event.code)
                }
                publishTrip(true)
                refreshCardIfChanged(true)
                ui.tripChanged()
            }
            is CarWireEvent.StopContinued -> {
                activeTrip = event.activeTrip
                CarLog.i("[aa] stopContinued held=${event.activeTrip.heldArrivalStopId ?: "-"} completed=${event.activeTrip.completedStopIds.size}")
                adoptTripStops(event.activeTrip)
                ui.tripChanged()
            }
            is CarWireEvent.RuntimeError -> {
                CarLog.w("[aa] guidance runtimeError code=${event.code}")
                // Only lost durable ownership asks for recovery. Other runtime errors are logged
                // only.
                if (event.code == "durableOwnershipLost") {
                    governor.request("durableOwnershipLost")
                }
            }
            is CarWireEvent.Ignored -> {
                CarLog.i("[aa] guidance event ignored kind=${event.kind}")
            }
        }
    }

    /** Publishes the car-led guidance to the navigation host. */
    private fun publishTrip(force: Boolean) {
        // Publishes only a car trip in GUIDANCE. The phone path has its own publish.
        if (!live || state.phase != CarTripPhase.GUIDANCE) {
            return
        }
        val g = guidance
        val paused = cardPaused
        // The card identity is "step|glyph or maneuver|arrived|paused", for example
        // "4|turnLeft|false|false". The navigation host uses it to decide whether the card
        // changed.
        val card = if (g != null) {
            "${g.stepIndex}|${g.maneuverGlyphId ?: g.maneuver}|${g.arrivedAtDestination}|$paused"
        } else {
            null
        }
        val est = estimate
        if (est.color != lastEstimateColor) {
            lastEstimateColor = est.color
            CarLog.i("[aa] estimates color=${est.color.name.lowercase()} severity=${g?.trafficDelaySeverity ?: "-"}")
        }
        // The notice and the model are passed as lambdas, so the host builds them only when it
        // needs them.
        navigation.update(
            card,
            force,
            { navNotice(g) },
            { tripModel(g, est, destinationLabel, paused) },
        )
    }

    /** Repaints the guidance card on a change; within the same step at most once per
     * CARD_REFRESH_MIN_MS. */
    private fun refreshCardIfChanged(force: Boolean) {
        if (!live || state.phase != CarTripPhase.GUIDANCE) return
        // For example, a new key in the same step 600 ms after the last repaint is skipped, while
        // a new step or 1 s later repaints. `force` always repaints.
        val key = CarTripMapping.cardKey(guidance, estimate, cardPaused)
        val now = scheduler.elapsedMs()
        val newStep = CarTripMapping.cardStep(key) != CarTripMapping.cardStep(lastCardKey)
        if (force || (key != lastCardKey && (newStep || now - lastCardRefreshMs >= CARD_REFRESH_MIN_MS))) {
            lastCardKey = key
            lastCardRefreshMs = now
            ui.guidanceChanged()
        }
    }

    // Guidance counts as frontmost based on the guidance screen being on top and the session being
    // resumed.
    fun frontmost(): Boolean = CarFrontmost.isFrontmost(ui.guidanceIsTop(), ui.sessionResumed())

    /**
     * Called when the car presentation changes: updates the arrival prompt and, when the
     * session becomes resumed during guidance, reports a stale location once.
     */
    fun onPresentationChanged() {
        if (!live) return
        // Arrival is told on every presentation change whether guidance is frontmost.
        arrival.onFrontmostChanged(frontmost())
        val resumed = ui.sessionResumed()
        // Only the transition to resumed counts. Staying resumed does not repeat the
        // stale-location notice.
        val frontRecovered = resumed && !wasResumed
        wasResumed = resumed
        if (frontRecovered && state.phase == CarTripPhase.GUIDANCE && locationStale()) {
            locationStaleNoticed = true
            CarLog.w("[aa] loc stale on return ms=${scheduler.elapsedMs() - lastFixAtMs}")
            ui.notice("locationUnavailable")
        }
    }

    // For example, a last fix 12 s ago exceeds LOCATION_STALE_MS (10 s), so the location is stale.
    private fun locationStale(): Boolean = scheduler.elapsedMs() - lastFixAtMs > LOCATION_STALE_MS

    fun onFix(fix: CarFix) {
        // Records the fix time only. The fix itself is read through `lastFix`.
        lastFixAtMs = scheduler.elapsedMs()
        // While a phone trip leads, the map receives the car's speed for the phone guidance.
        if (phoneLed) map.notePhoneNavSpeed(fix.speedMetersPerSecond)
        if (live) navIntent.onReadinessChanged()
        if (locationStaleNoticed) {
            locationStaleNoticed = false
            CarLog.i("[aa] loc fresh again")
        }
    }

    /**
     * Detaches the session. When the state machine asks to end the trip, the terminal is
     * submitted and the trip ended within the destroy budget before the runtime closes.
     */
    fun onSessionDestroy(done: () -> Unit) {
        // The state machine decides at destroy time whether the trip ends, from arrival, the armed
        // dwell and the authority's live car-led trip.
        val effects = state.onSessionDestroy(
            arrivedAtDestination,
            arrival.dwellArmed,
            authority.liveCarLedTripId(),
        ).effects
        val end = effects.filterIsInstance<CarTripEffect.End>().firstOrNull()
        // `live` turns false before any teardown, so callbacks that arrive during the teardown do
        // nothing.
        detached = true
        testDrive?.reset()
        navIntent.close()
        arrival.reset()
        scheduler.remove(tick)
        scheduler.remove(rerouteBackstop)
        scheduler.remove(phoneTakeoverRetry)
        releasePlanRecord()
        // A degraded phone trip without a live phone writer ends with the car.
        val orphanTripId = phoneTripId
        // Only a degraded phone trip with no live phone writer and no end in flight is ended, with
        // "carDisconnect" mapped to SYSTEM_CANCEL.
        if (phoneDegraded && orphanTripId != null && !phoneEndInFlight && !authority.phoneWriterLive()) {
            CarLog.i("[aa] phoneTrip orphan ends with the car trip=$orphanTripId")
            authority.endPhoneTrip(
                orphanTripId,
                terminalReasonFor("carDisconnect"),
            ) { ended ->
                CarLog.i("[aa] phoneTrip orphan end ok=${if (ended) 1 else 0} trip=$orphanTripId")
            }
        }
        if (end == null) {
            close()
            done()
            return
        }
        // The reason is only used for logging: "carDisconnect" is logged as "disconnect" and every
        // other reason as "arrival".
        val bySource = if (end.reason == "carDisconnect") "disconnect" else "arrival"
        // Without a ready client only the authority terminal is sent. Its answer is not awaited.
        if (!client.ready) {
            // Without a ready client only the terminal is submitted.
            CarLog.i("[aa] $bySource end on destroy trip=${end.tripId} reason=${end.reason} terminalOnly=1")
            authority.submitTerminal(end.tripId, terminalReasonFor(end.reason)) { }
            close()
            done()
            return
        }
        CarLog.i("[aa] $bySource end on destroy trip=${end.tripId} reason=${end.reason}")
        // Both the reaper and the end answer call `finish`, and whichever comes first wins, so
        // `close` and `done` run exactly once.
        var finished = false
        fun finish() {
            if (!finished) {
                finished = true
                close()
                done()
            }
        }
        val reaper = Runnable {
            if (!finished) {
                CarLog.w("[aa] $bySource end on destroy timeout trip=${end.tripId} (the durable terminal stands)")
                finish()
            }
        }
        // With DESTROY_END_BUDGET_MS (3 s), an end call still unanswered after 3 s is abandoned
        // and the runtime closes.
        scheduler.postDelayed(reaper, DESTROY_END_BUDGET_MS)
        // The terminal is submitted before the end call, and either answer to it proceeds to
        // END_TRIP.
        authority.submitTerminal(end.tripId, terminalReasonFor(end.reason)) { _ ->
            if (finished) return@submitTerminal
            client.call(CarTripMethod.END_TRIP, mapOf("tripSessionId" to end.tripId)) { outcome ->
                if (finished) return@call
                // The answer cancels the reaper, and the runtime closes whether or not the service
                // ended the trip.
                scheduler.remove(reaper)
                val ended = outcome.ok && outcome.status == "ended"
                CarLog.i(
                    "[aa] $bySource end on destroy answered trip=${end.tripId} " +
                        "ok=${if (ended) 1 else 0} status=${outcome.status ?: "-"} " +
                        "error=${outcome.errorCode ?: "-"}",
                )
                finish()
            }
        }
    }

    /** Maps an end reason to the authority's terminal reason. */
    private fun terminalReasonFor(effectReason: String): NavigationTripTerminalReason = when (effectReason) {
        "hostStopNavigation" -> NavigationTripTerminalReason.SYSTEM_CANCEL
        "phoneCompanionClose" ->
            NavigationTripTerminalReason.PHONE_COMPANION_CLOSE
        "reconnectAtDestination" -> NavigationTripTerminalReason.ARRIVAL_DONE
        "carDisconnect" -> NavigationTripTerminalReason.SYSTEM_CANCEL
        "arrivalOnDestroy" -> NavigationTripTerminalReason.ARRIVAL_DONE
        "arrivalDwell" -> NavigationTripTerminalReason.ARRIVAL_DONE
        else -> NavigationTripTerminalReason.CP_EXIT
    }

    /**
     * Handles a guidance-channel call: rejects stale epochs, answers reconcile requests for the
     * current trip, and hands other events to the custody.
     */
    fun onGuidanceChannel(method: String, arguments: Any?): Map<String, Any?> {
        // A detached or closed runtime answers every call with "not_guiding".
        if (!live) return mapOf("ok" to false, "status" to "not_guiding")
        val raw = arguments as? Map<*, *>
        val tripId = CarPayloadValidators.token(raw?.get("tripSessionId"))
        val epoch = CarPayloadValidators.strictLong(raw?.get("serviceEpoch"))
        // The epoch is checked only when one is sent. The authority decides whether it is behind a
        // terminal decision for this trip.
        if (epoch != null && authority.rejectsTripEvent(tripId, epoch)) {
            CarLog.w("[aa] guidance $method stale_phase trip=${tripId ?: "-"} epoch=$epoch")
            return mapOf("ok" to false, "status" to "stale_phase")
        }
        if (method == "guidanceEventReconcile") {
            // The owned trip is the state's trip or, before that is set, the trip the custody
            // holds.
            val ownedTrip = state.tripId ?: custody.tripSessionId
            if (tripId == null || tripId != ownedTrip) {
                CarLog.w("[aa] guidance reconcile stale trip=${tripId ?: "-"} current=${ownedTrip ?: "-"}")
                return mapOf("ok" to false, "status" to "stale")
            }
            CarLog.i("[aa] guidanceDistress reconcileRequested trip=$tripId epoch=${epoch ?: "-"}")
            // Any reconcile request for the owned trip asks the governor to recover.
            governor.request("dartDistress")
            // While an adoption is pending the event is buffered; otherwise a recover is needed.
            return if (custody.adoptionPending) mapOf("ok" to true, "status" to "buffered")
            else mapOf("ok" to false, "status" to "recover_required")
        }
        // All other methods pass the raw arguments to the custody, which returns the answer map.
        return custody.onEvent(arguments)
    }

    private fun close() {
        // Close runs once. It releases every held resource: plan record, foreground, direct start,
        // listeners, timers, handover, arrival, governor, custody, client.
        if (closed) return
        closed = true
        releasePlanRecord()
        if (tripForegroundHeld) {
            tripForegroundHeld = false
            tripForeground.stop("close")
        }
        // An open direct-start request is resolved as not committed.
        directStartRequestId?.let { directStart.resolve(it, false) }
        directStartRequestId = null
        readyListeners.clear()
        navIntent.close()
        scheduler.remove(tick)
        scheduler.remove(rerouteBackstop)
        scheduler.remove(connectRetry)
        scheduler.remove(handoverBudget)
        pendingHandoverTripId = null
        onHandoverSettled = null
        handoverRetainPending = false
        arrival.reset()
        governor.reset()
        custody.release()
        // The client is closed last, after everything that could still call it.
        client.close()
    }

    /** One self-cancelling tick, scheduled outside BROWSE or while a phone trip leads. */
    private fun scheduleTick() {
        scheduler.remove(tick)
        // The tick runs outside BROWSE, or in BROWSE while a phone trip leads. Otherwise it is
        // only removed.
        if (!live || (state.phase == CarTripPhase.BROWSE && !phoneLed)) return
        scheduler.postDelayed(tick, TICK_MS)
    }

    private fun onTick() {
        if (!live) return
        // The phone card is republished when the host asks for it, and only while the phone leads
        // unheld with guidance.
        if (
            phoneLed && !phoneHeld && phoneGuidance != null &&
            navigation.republishDue()
        ) {
            publishPhoneTrip(true)
        }
        if (state.phase == CarTripPhase.GUIDANCE) {
            if (navigation.republishDue()) {
                publishTrip(true)
                refreshCardIfChanged(true)
            }
            // The stale-location notice is raised once per stale period. `onFix` clears the flag,
            // and the notice is shown only when the session is resumed.
            if (locationStale() && !locationStaleNoticed) {
                locationStaleNoticed = true
                val front = ui.sessionResumed()
                CarLog.w(
                    "[aa] loc stale ms=${scheduler.elapsedMs() - lastFixAtMs} resumed=${if (front) 1 else 0} " +
                        "(OD-8 decides the fallback)",
                )
                if (front) ui.notice("locationUnavailable")
            }
        }
        // Each tick posts the next, so it stops by itself once `scheduleTick` finds nothing to do.
        scheduleTick()
    }

    // Holds the latest phone guidance. Null while there is no projection or after it degraded.
    var phoneGuidance: CarGuidanceInfo? = null
        private set
    var phoneHeld = false
        private set
    var phoneTripId: String? = null
        private set
    // The authority's phase observer is registered on the first projection only.
    private var phaseObserved = false
    // True while an end of the phone trip waits for the authority. It blocks a second end and the
    // takeover.
    private var phoneEndInFlight = false
    private var lastPhoneCardKey: String? = null
    // Counts takeover attempts in the current series, and indexes TAKEOVER_RETRY_MS for the next
    // delay.
    private var phoneTakeoverAttempts = 0
    /** Set when every takeover attempt failed; cleared on a new attempt series. */
    var phoneTakeoverFailed = false
        private set
    private var phoneTakeoverInFlight = false
    // Retries the takeover after a backoff, and only while the runtime is live.
    private val phoneTakeoverRetry = Runnable {
        if (live) takeOverPhoneTrip("retry")
    }

    var phoneDegraded = false
        private set

    /** A phone trip leads while no car trip is active. */
    val phoneLed: Boolean
        get() = !state.tripActive && (phoneGuidance != null || phoneHeld || phoneDegraded)

    /** Shows the phone guidance on the map only while it leads, unheld and not degraded. */
    private fun syncPhoneOverlay() {
        // The overlay is shown only while the phone trip leads, unheld and not degraded. Every
        // other case clears it.
        val g = phoneGuidance
        map.applyPhoneGuidance(if (g == null || !phoneLed || phoneHeld || phoneDegraded) null else g)
    }

    val phoneEstimate: CarEstimateSpec
        get() = CarTripMapping.estimate(phoneGuidance, null, null, nowMs())

    val phoneDestinationLabel: String?
        get() = phoneGuidance?.targetName

    /**
     * Receives the phone's guidance projection; a null payload means the projection ended.
     * Ignored while a car trip is active.
     */
    fun receivePhoneGuidanceProjection(payload: Map<String, Any?>?) {
        if (!live) return
        // The observer is registered before the active-trip check, so phase changes are tracked
        // even while a car trip runs.
        if (!phaseObserved) {
            phaseObserved = true
            authority.observeGuidancePhase {
                if (!live) return@observeGuidancePhase
                onPhoneGuidancePhaseChanged()
            }
        }
        // A car trip takes priority, so phone projections are ignored while it is active.
        if (state.tripActive) {
            return
        }
        if (payload == null) {
            onPhoneProjectionEnded()
            return
        }
        if (authority.rejectsTripEvent(null, null)) {
            CarLog.i("[aa] phoneGuidance REJECTED terminalFence")
            return
        }
        // A malformed payload changes nothing, so the last good phone guidance stays on the card.
        val guidance = CarPayloadValidators.parseGuidance(payload) ?: run {
            CarLog.w("[aa] phoneGuidance malformed (the card keeps the last one)")
            return
        }
        // This is read before `phoneGuidance` is set, so it is true only on the first admitted
        // projection, or the first after the phone trip was cleared.
        val becameForeground = !phoneLed
        phoneGuidance = guidance
        phoneDegraded = false
        val target = authority.phoneTripTarget()
        // The authority's target supplies the trip id and whether it is held. Without a target the
        // known id is kept.
        phoneTripId = target?.first ?: phoneTripId
        phoneHeld = target?.second == true
        if (becameForeground) {
            // A car preview gives way to the phone's guidance.
            if (state.phase in PRE_TRIP_PHASES && state.phase != CarTripPhase.STARTING) {
                CarLog.i("[cp-go] preview retired reason=phoneGuidance origin=${if (previewPhoneRevision != null) "phone" else "car"}")
                previewPhoneRevision = null
                apply(state.notNow())
            }
            CarLog.i("[aa] phoneGuidance admitted trip=${phoneTripId ?: "-"} held=${if (phoneHeld) 1 else 0}")
            // A held phone trip is shown without starting navigation.
            if (!phoneHeld) navigation.start()
            ui.popToRootAndPushGuidance()
            ui.tripChanged()
        }
        // Arrival is ticked with the phone's arrival flag, and an end in flight counts as ending.
        arrival.onTick(phoneTripId, guidance.arrivedAtDestination, phoneEndInFlight, frontmost())
        publishPhoneTrip(force = false)
        refreshPhoneCard()
        syncPhoneOverlay()
        scheduleTick()
    }

    /** The projection ended: an unheld phone trip still known to the authority turns degraded
     * and is taken over; otherwise the phone trip is cleared. */
    private fun onPhoneProjectionEnded() {
        // Without a leading phone trip there is nothing to end.
        if (!phoneLed) return
        val target = authority.phoneTripTarget()
        // A trip without a target, a held trip or one already ending is cleared. A live unheld
        // trip turns degraded and a new takeover series starts.
        if (target == null || target.second || phoneEndInFlight) {
            clearPhoneTrip("projectionEnded")
        } else {
            phoneDegraded = true
            phoneTripId = target.first
            phoneGuidance = null
            syncPhoneOverlay()
            lastPhoneCardKey = null
            arrival.reset()
            ui.dismissArrivalAlert()
            navigation.end()
            CarLog.i("[aa] phoneGuidance lost trip=${target.first} -> degraded")
            ui.guidanceChanged()
            ui.tripChanged()
            phoneTakeoverAttempts = 0
            phoneTakeoverFailed = false
            takeOverPhoneTrip("projectionLost")
        }
    }

    /**
     * Recovers the service trip for a degraded phone trip whose phone writer is gone, retrying
     * on TAKEOVER_RETRY_MS.
     */
    private fun takeOverPhoneTrip(tag: String) {
        // A takeover is tried only for a degraded phone trip that is connected and not ending or
        // in flight, with no car trip and no live phone writer. A live writer keeps the trip on
        // the phone.
        if (!live || !phoneDegraded || phoneEndInFlight || phoneTakeoverInFlight) return
        if (state.tripActive) return
        val tripId =
            phoneTripId ?: return
        if (!connected) {
            CarLog.i("[aa] phoneTrip takeover waits trip=$tripId reason=notConnected")
            return
        }
        if (authority.phoneWriterLive()) {
            CarLog.i("[aa] phoneTrip takeover declined trip=$tripId reason=phoneWriterLive tag=$tag")
            return
        }
        phoneTakeoverInFlight = true
        phoneTakeoverAttempts += 1
        CarLog.i("[cptrip] recover phone-origin TAKEOVER trip=$tripId attempt=$phoneTakeoverAttempts tag=$tag")
        custody.beginAdoption()
        client.call(CarTripMethod.RECOVER_ACTIVE_TRIP) { outcome ->
            phoneTakeoverInFlight = false
            if (!live) return@call
            // A trip is adopted only from ok with status "guidance". The degraded phone state is
            // cleared before the outcome is applied, so the car trip leads.
            val adopted = outcome.tripSessionId?.takeIf {
                outcome.ok && outcome.status == "guidance"
            }
            if (adopted != null) {
                CarLog.i("[aa] phoneTrip takeover recovered trip=$adopted phoneTrip=$tripId")
                phoneDegraded = false
                phoneTripId = null
                phoneTakeoverFailed = false
                applyRecoverOutcome(outcome)
                ui.guidanceChanged()
                return@call
            }
            if (outcome.ok) {
                // No active trip: the phone trip is cleared once the authority has no target.
                applyRecoverOutcome(outcome)
                if (authority.phoneTripTarget() == null) clearPhoneTrip("takeover:none")
                return@call
            }
            custody.adoptionFailed()
            // The first failure waits 2 s and the second 5 s. After the third failure there is no
            // delay left, so the takeover is marked failed.
            val backoff = TAKEOVER_RETRY_MS.getOrNull(phoneTakeoverAttempts - 1)
            CarLog.w(
                "[aa] phoneTrip takeover failed trip=$tripId " +
                    "error=${outcome.errorCode} attempt=$phoneTakeoverAttempts retryMs=${backoff ?: -1}",
            )
            if (backoff != null) {
                scheduler.postDelayed(phoneTakeoverRetry, backoff)
            } else {
                phoneTakeoverFailed = true
                ui.guidanceChanged()
            }
        }
    }

    private fun clearPhoneTrip(reason: String) {
        // Clears every phone-trip field and timer, ends navigation and returns to the root screen.
        val tripId = phoneTripId
        CarLog.i("[aa] phoneGuidance ended reason=$reason trip=${tripId ?: "-"}")
        scheduler.remove(phoneTakeoverRetry)
        phoneTakeoverFailed = false
        phoneTakeoverAttempts = 0
        phoneGuidance = null
        phoneHeld = false
        phoneDegraded = false
        syncPhoneOverlay()
        phoneEndInFlight = false
        phoneTripId = null
        arrival.reset()
        navigation.end()
        ui.dismissArrivalAlert()
        ui.popToRoot()
        ui.tripChanged()
        scheduleTick()
    }

    private fun onPhoneGuidancePhaseChanged() {
        // Acts only while no car trip is active and a phone trip leads.
        if (state.tripActive) return
        val target = authority.phoneTripTarget()
        if (!phoneLed) return
        if (target == null) {
            // Without a target, the trip is cleared only when no takeover is in flight and the
            // trip no longer has live guidance.
            if (!phoneTakeoverInFlight && (phoneGuidance == null || phoneDegraded || phoneHeld)) {
                clearPhoneTrip("authority")
            }
        } else {
            phoneTripId = target.first
            val heldNow = target.second
            // Only a change of the held flag ends or restarts navigation. A resume republishes the
            // card at once.
            if (heldNow != phoneHeld) {
                phoneHeld = heldNow
                syncPhoneOverlay()
                CarLog.i(
                    "[aa] phoneTrip ${if (heldNow) "held (route kept)" else "resumed"} trip=${target.first}",
                )
                if (heldNow) navigation.end() else {
                    navigation.start()
                    publishPhoneTrip(force = true)
                }
                ui.guidanceChanged()
                ui.tripChanged()
            }
        }
    }

    fun exitPhoneTrip() {
        // Exiting a phone trip asks the authority to hold it. A refused hold shows "resumeFailed".
        val tripId = phoneTripId ?: authority.livePhoneLedTripId() ?: return
        CarLog.i("[aa] phoneTrip exit trip=$tripId")
        authority.hold(tripId) { held ->
            if (!live) return@hold
            if (held) {
                phoneHeld = true
                syncPhoneOverlay()
                navigation.end()
            } else {
                ui.notice("resumeFailed")
            }
            ui.guidanceChanged()
            ui.tripChanged()
        }
    }

    fun resumePhoneTrip() {
        // Resuming restarts navigation and republishes the phone card only when the authority
        // agrees.
        val tripId = phoneTripId ?: authority.livePhoneLedTripId() ?: return
        CarLog.i("[aa] phoneTrip resume trip=$tripId")
        authority.resume(tripId) { resumed ->
            if (!live) return@resume
            if (resumed) {
                phoneHeld = false
                syncPhoneOverlay()
                navigation.start()
                publishPhoneTrip(force = true)
            } else {
                ui.notice("resumeFailed")
            }
            ui.guidanceChanged()
            ui.tripChanged()
        }
    }

    /** Ends the phone trip through the authority; the phone trip is cleared once the authority
     * no longer has a target. */
    fun endPhoneTrip(reason: NavigationTripTerminalReason, tag: String) {
        // Without a known phone trip the local phone state is simply cleared.
        val tripId = phoneTripId ?: authority.livePhoneLedTripId() ?: run {
            clearPhoneTrip("noTrip")
            return
        }
        // Only one end can be in flight. Arrival moves into its ending state before the authority
        // answers.
        if (phoneEndInFlight) return
        phoneEndInFlight = true
        CarLog.i("[aa] phoneTrip end trip=$tripId tag=$tag")
        arrival.onEnding()
        authority.endPhoneTrip(
            tripId,
            reason,
        ) { ended ->
            if (!live) return@endPhoneTrip
            if (!ended) {
                // Refused, but without a target the trip is already gone.
                if (authority.phoneTripTarget() == null) {
                    clearPhoneTrip("$tag:alreadyEnded")
                } else {
                    phoneEndInFlight = false
                    arrival.onEndFailed()
                    ui.notice("endFailed")
                    ui.guidanceChanged()
                }
                return@endPhoneTrip
            }
            // A successful end clears the phone trip only when the authority no longer reports a
            // target.
            if (authority.phoneTripTarget() == null) clearPhoneTrip(tag)
        }
    }

    /** The maneuver notice: the distance to the maneuver as text (zero on arrival) with the
     * instruction as detail, or the instruction with the road name when no distance is known. */
    private fun navNotice(g: CarGuidanceInfo?): CarNavNotice? {
        g ?: return null
        // Once arrived, the distance is 0 regardless of the reported maneuver distance.
        val distance = CarTripMapping.distance(if (g.arrivedAtDestination) 0.0 else g.distanceToManeuverMeters)
        val text = distance?.let {
            val n = it.value
            // Whole values drop the fraction: 250.0 with unit 1 gives "250 m", and 1.5 with any
            // other unit gives "1.5 km".
            val formatted = if (n % 1.0 == 0.0) n.toLong().toString() else n.toString()
            "$formatted${if (it.unit == 1) " m" else " km"}"
        }
        // Without a distance the instruction becomes the text and the road name the detail.
        return CarNavNotice(
            text ?: g.instruction,
            if (text != null) g.instruction else g.roadName,
        )
    }

    private fun publishPhoneTrip(force: Boolean) {
        if (!live || !phoneLed || phoneHeld) return
        val guidance = phoneGuidance ?: return
        // The "phone|" prefix keeps phone card identities apart from car card identities in the
        // same navigation host.
        val identity = "phone|${guidance.stepIndex}|${guidance.maneuverGlyphId ?: guidance.maneuver}" +
            "|${guidance.arrivedAtDestination}"
        val estimate = phoneEstimate
        navigation.update(
            identity,
            force,
            { navNotice(guidance) },
            { tripModel(guidance, estimate, phoneDestinationLabel, false) },
        )
    }

    private fun refreshPhoneCard() {
        // Repaints only when the phone card key changes. Phone cards never pause.
        val key = CarTripMapping.cardKey(phoneGuidance, phoneEstimate, false)
        if (key == lastPhoneCardKey) return
        lastPhoneCardKey = key
        ui.guidanceChanged()
    }

    companion object {
        /**
         * All timings are in milliseconds, on the scheduler's clock.
         */
        const val TICK_MS = 5_000L
        const val CONNECT_RETRY_MS = 1_000L
        /**
         * Retries are 1 s apart, so automatic opens stop after about 30 s of failures.
         */
        const val CONNECT_ATTEMPTS = 30
        const val HOLD_RETRY_MS = 1_000L
        const val LOCATION_STALE_MS = 10_000L
        const val REROUTE_BACKSTOP_MS = 12_000L
        /**
         * Together with the 40 attempts passed by `evaluatePhoneInitiatedPreview`, this gives
         * about 20 s of waiting for readiness.
         */
        const val PHONE_PLAN_RETRY_MS = 500L
        const val PHONE_PLAN_READINESS_ATTEMPTS = 40
        const val REROUTE_OFFLINE_CODE = "rerouteOffline"
        const val RESUME_ANSWER_BUDGET_MS = 5_000L
        const val CARD_REFRESH_MIN_MS = 1_000L
        /** Trip phase of a held (route kept) journey. */
        const val HELD_JOURNAL_PHASE = "routeMode"
        /**
         * About 0.0001 degrees of latitude or longitude per axis for a destination to count as the
         * same place.
         */
        const val LIVE_OFFER_TOLERANCE_DEGREES = 0.0001
        const val REASON_PHONE_COMPANION_CLOSE = "phoneCompanionClose"
        /** How long a session destroy waits for the trip end before closing. */
        const val DESTROY_END_BUDGET_MS = 3_000L

        /** How long a pending handover waits before it settles. */
        const val HANDOVER_BUDGET_MS = 20_000L

        /** Retry delays after a failed phone-trip takeover; once exhausted the takeover fails. */
        val TAKEOVER_RETRY_MS = listOf(2_000L, 5_000L)

        /** Phases before a trip runs. */
        val PRE_TRIP_PHASES = setOf(
            CarTripPhase.PREVIEW_LOADING,
            CarTripPhase.PREVIEW,
            CarTripPhase.PREVIEW_FAILED,
            CarTripPhase.STARTING,
        )

        /** Phases in which pose decorations are painted. */
        val DECORATION_PHASES = setOf(
            CarTripPhase.STARTING,
            CarTripPhase.GUIDANCE,
            CarTripPhase.ROUTE_KEPT,
        )

        /**
         * The pre-trip phases without STARTING. An open preview in these phases closes before a
         * query search opens.
         */
        val PREVIEW_PHASES = setOf(
            CarTripPhase.PREVIEW_LOADING,
            CarTripPhase.PREVIEW,
            CarTripPhase.PREVIEW_FAILED,
        )
    }
}
