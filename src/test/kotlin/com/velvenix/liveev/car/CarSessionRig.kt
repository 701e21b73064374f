package com.velvenix.liveev.car

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import androidx.car.app.versioning.CarAppApiLevels
import androidx.car.app.HandshakeInfo
import androidx.car.app.IAppHost
import androidx.car.app.ISurfaceCallback
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Alert
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.GridItem
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.serialization.Bundleable
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.lifecycle.Lifecycle
import com.velvenix.liveev.trip.LiveEvTripHost
import com.velvenix.liveev.trip.TripEngineRole
import com.velvenix.liveev.trip.ActiveTripJournalCoordinator
import com.velvenix.liveev.trip.NavigationTripGuidanceExecutorChannel
import com.velvenix.liveev.trip.await
import com.velvenix.liveev.trip.snapshotJson
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.dart.DartSide
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** A Dart answer to one call: gets the call's arguments, returns the reply. */
internal typealias DartAnswer = (Map<*, *>) -> Any?

/**
 * The car side started the way the Android Auto host starts it, with app-testing as the host:
 * LiveEvCarAppService is created, its host validator built, its session created, moved to
 * RESUMED and given a surface. Dart's side of the session's headless engine is played through
 * the Flutter stand-in: [carplay] and [trip] answer the calls Kotlin makes into Dart, by method;
 * a test replaces an answer before the call it wants to shape.
 */
internal class CarSessionRig(private val intent: Intent = Intent()) {
    val app: Application = RuntimeEnvironment.getApplication()
    val carContext: TestCarContext = TestCarContext.createCarContext(app)
    lateinit var service: LiveEvCarAppService
    lateinit var session: LiveEvCarSession
    lateinit var host: SessionController
    lateinit var dart: DartSide
        private set

    val appManager: TestAppManager get() = carContext.getCarService(TestAppManager::class.java)
    val screens: TestScreenManager get() = carContext.getCarService(TestScreenManager::class.java)
    val navigation: TestNavigationManager get() = carContext.getCarService(TestNavigationManager::class.java)

    /** Alerts the host was asked to show, oldest first, and the ids it was asked to dismiss. */
    val alerts = mutableListOf<Alert>()
    val dismissedAlerts = mutableListOf<Int>()

    /** Dart's answers on liveev/carplay; the trip commands echo the scene and succeed. */
    val carplay = mutableMapOf<String, DartAnswer>(
        "openSession" to { args -> ok(args) },
        "recoverActiveTrip" to { args -> ok(args, "status" to "none") },
        "carPlayViewportStations" to { true },
    )

    /** Dart's answers on liveev/android_auto_trip; setVoiceMuted stores the phone's setting. */
    val trip = mutableMapOf<String, DartAnswer>(
        "setVoiceMuted" to { args ->
            app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean(CarPhoneVoiceMute.PHONE_KEY, args["muted"] == true).commit()
        },
        "testDrive" to { true },
    )

    init {
        recordAlerts()
        // Frames come only as the clock moves: the map animates (the puck pulses) for as long as
        // it shows, so frames that moved the clock themselves would never let the looper idle.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * Starts the car side: service, validator, session, CREATED (onCreateScreen starts the
     * headless engine), Dart's handlers, STARTED and RESUMED, the surface, then Dart's
     * tripServiceReady, nativeBootstrap and bridgeReady. [grantLocation] grants the location
     * permissions first, so the root is the browse screen rather than the permission message.
     */
    fun start(grantLocation: Boolean = true): CarSessionRig {
        if (grantLocation) {
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        }
        service = Robolectric.buildService(LiveEvCarAppService::class.java).create().get()
        checkNotNull(service.createHostValidator())
        session = service.onCreateSession() as LiveEvCarSession
        // The handshake: the host names itself and the Car App API level it speaks.
        carContext.updateHandshakeInfo(HandshakeInfo(HOST_PACKAGE, CarAppApiLevels.getLatest()))
        host = SessionController(session, carContext, intent)
        moveTo(Lifecycle.State.CREATED)
        engine = headless
        dart = engine.dart
        answer(CarChannelHost.CHANNEL, carplay)
        answer(CarAndroidAutoWire.TRIP_CHANNEL, trip)
        moveTo(Lifecycle.State.RESUMED)
        appManager.surfaceCallback!!.onSurfaceAvailable(surface(800, 480, 160))
        dart.invokeMethod(
            CarChannelHost.CHANNEL,
            "tripServiceReady",
            mapOf("protocolVersion" to 1, "methods" to TRIP_METHODS),
        )
        bootstrap = dart.invokeMethod(
            CarChannelHost.CHANNEL,
            "nativeBootstrap",
            mapOf("schemaVersion" to 1, "requiredCapabilities" to CAPABILITIES),
        ) as Map<*, *>
        dart.invokeMethod(
            CarAndroidAutoWire.TRIP_CHANNEL,
            "bridgeReady",
            mapOf("protocolVersion" to 2, "methods" to BRIDGE_METHODS),
        )
        idle()
        return this
    }

    /** Dart's nativeBootstrap receipt. */
    lateinit var bootstrap: Map<*, *>

    /** The engine the session started: the messenger LiveEvTripHost registered for it. */
    private val headless: DartExecutor
        get() = LiveEvTripHost.current!!.liveEngines.last { it.role == TripEngineRole.HEADLESS }.messenger as DartExecutor

    /** The headless engine this session started, and Dart's side of it. */
    lateinit var engine: DartExecutor
    /** The Dart function the headless engine runs. */
    val headlessEntrypoint: String? get() = engine.entrypoint?.dartEntrypointFunctionName

    private fun answer(channel: String, answers: Map<String, DartAnswer>) {
        dart.setMethodHandler(channel) { call ->
            val answer = answers[call.method] ?: throw DartSide.MissingPluginException(call.method)
            answer(call.arguments as? Map<*, *> ?: emptyMap<Any, Any>())
        }
    }

    /**
     * Runs the main looper for [ms] of its clock, and at least one frame: a view that waits for
     * its traversal holds the looper's other messages until the next frame.
     */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        looper.idleFor(Duration.ofMillis(maxOf(ms, FRAME_MS)))
    }

    /** Runs the main looper until [done], while the journal's own thread works. */
    fun until(done: () -> Boolean) {
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("Still waiting")
    }

    // ---- What the host shows ----

    val top: Screen get() = screens.top

    /** The last template the host got from the top screen (it asks on every invalidate). */
    val template: Template
        get() {
            idle()
            // A screen pushed before the session started was never asked for: the host asks now.
            if (appManager.templatesReturned.none { it.first === screens.top }) hostApp.invalidate()
            return appManager.templatesReturned.last { it.first === screens.top }.second
        }

    /** The template of the top screen, described in one line. */
    fun shown(): String = describe(template)

    val toasts: List<String> get() = appManager.toastsShown.map { it.toString() }

    /** The calls Kotlin made into Dart on [channel] with [method], oldest first (arguments). */
    fun sent(channel: String, method: String): List<Map<*, *>> =
        dart.callsOn(channel).filter { it.method == method }.map { it.arguments as? Map<*, *> ?: emptyMap<Any, Any>() }

    fun sent(method: String): List<Map<*, *>> = sent(CarChannelHost.CHANNEL, method)

    /** Dart calls Kotlin on liveev/carplay. */
    fun fromDart(method: String, args: Any?): Any? = dart.invokeMethod(CarChannelHost.CHANNEL, method, args).also { idle() }

    /**
     * Dart's answer to the newest carPlayViewportStations request: markersReady with one marker
     * and one row per station (id, name, lat, lng, available, total, kw), feed ready.
     */
    fun stations(vararg rows: Map<String, Any?>) {
        idle(500)
        val serial = sent("carPlayViewportStations").last()["stationRequestSerial"]
        fromDart(
            "markersReady",
            mapOf(
                "markers" to rows.map { mapOf("id" to it["id"], "lat" to it["lat"], "lng" to it["lng"], "icon" to "st") },
                "stations" to rows.toList(),
                "stationFeed" to mapOf("requestSerial" to serial, "state" to "ready", "authority" to "authoritative"),
            ),
        )
    }

    /** The car map's view: the MapView inside the Presentation shown on the virtual display. */
    val mapView: org.maplibre.android.maps.MapView
        get() {
            val root = (ShadowDialog.getLatestDialog() as CarMapPresentation).root
            return (0 until root.childCount).map { root.getChildAt(it) }
                .firstNotNullOf { findMapView(it) }
        }

    private fun findMapView(view: android.view.View): org.maplibre.android.maps.MapView? {
        if (view is org.maplibre.android.maps.MapView) return view
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) findMapView(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    // ---- What the driver does ----

    /** Taps the action titled [title] (or with icon [icon]) anywhere on the top template. */
    fun tap(title: String) {
        val action = actions(template).firstOrNull { label(it) == title }
            ?: error("No action '$title' on ${shown()}")
        action.onClickDelegate!!.sendClick(done)
        idle()
    }

    /** Taps the row titled [title] on the top template's list. */
    fun tapRow(title: String) {
        val row = rows(template).firstOrNull { it.title.toString() == title }
            ?: error("No row '$title' on ${shown()}")
        row.onClickDelegate!!.sendClick(done)
        idle()
    }

    /** Taps the action titled [title] on the newest alert. */
    fun tapAlert(title: String) {
        val action = alerts.last().actions.first { it.title.toString() == title }
        action.onClickDelegate!!.sendClick(done)
        idle()
    }

    /** A location fix from the device's GPS. */
    fun fix(lat: Double, lng: Double, speed: Float = 0f, bearing: Float = 0f) {
        val manager = carContext.getSystemService(LocationManager::class.java)!!
        val provider = if (LocationManager.FUSED_PROVIDER in manager.allProviders) LocationManager.FUSED_PROVIDER else LocationManager.GPS_PROVIDER
        val location = Location(provider).apply {
            latitude = lat
            longitude = lng
            accuracy = 5f
            this.speed = speed
            this.bearing = bearing
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(manager).simulateLocation(location)
        idle()
    }

    /**
     * The host moves the session to [state]. The host moves the car context's lifecycle, which
     * the screen manager follows and the session's public lifecycle mirrors; SessionController
     * moves only the public one (and creates the root screen on CREATED), so both are moved.
     */
    fun moveTo(state: Lifecycle.State) {
        carContext.lifecycleOwner.registry.currentState = state
        host.moveToState(state)
        idle()
    }

    /** The fake host's own app host; its invalidate asks the top screen for its template. */
    private lateinit var hostApp: IAppHost

    /** The host's app-host binder, wrapped so the alerts it is asked to show are kept. */
    private fun recordAlerts() {
        val fakeHost = carContext.fakeHost
        val field = fakeHost.javaClass.getDeclaredField("mAppHost").apply { isAccessible = true }
        val original = field.get(fakeHost) as IAppHost
        hostApp = original
        field.set(fakeHost, object : IAppHost.Stub() {
            override fun invalidate() = original.invalidate()
            override fun showToast(text: CharSequence, duration: Int) = original.showToast(text, duration)
            override fun setSurfaceCallback(callback: ISurfaceCallback?) = original.setSurfaceCallback(callback)
            override fun sendLocation(location: Location) = original.sendLocation(location)
            override fun showAlert(alert: Bundleable) {
                alerts += alert.get() as Alert
            }
            override fun dismissAlert(alertId: Int) {
                dismissedAlerts += alertId
            }
            override fun openMicrophone(request: Bundleable): Bundleable? = original.openMicrophone(request)
        })
    }

    companion object {
        const val HOST_PACKAGE = "com.google.android.projection.gearhead"

        /** One frame of the display, in ms. */
        const val FRAME_MS = 17L

        /** The trip methods Dart's trip service serves, in its order. */
        val TRIP_METHODS = listOf(
            "openSession", "searchDestinations", "planTrip", "chargingPlan", "toggleChargingStop",
            "startTrip", "recoverActiveTrip", "continuePastStop", "endTrip", "detachSession",
        )
        val BRIDGE_METHODS = listOf("mapArt", "testDrive", "destinationLink", "setVoiceMuted")
        val CAPABILITIES = listOf("activeTripJournal", "backgroundLocation", "generatedPlugins", "navVoice", "lifetimeObserver")

        /** A successful trip-service reply for the scene of [args]. */
        fun ok(args: Map<*, *>, vararg fields: Pair<String, Any?>): Map<String, Any?> =
            mapOf("ok" to true, "sceneSessionId" to args["sceneSessionId"]) + fields

        val done = object : OnDoneCallback {}

        /** A surface of [width] x [height] at [dpi], as the host hands it. */
        fun surface(width: Int, height: Int, dpi: Int) =
            SurfaceContainer(Surface(SurfaceTexture(0)), width, height, dpi)

        fun actions(template: Template): List<Action> = when (template) {
            is NavigationTemplate -> strip(template.actionStrip) + strip(template.mapActionStrip)
            is MapWithContentTemplate -> strip(template.actionStrip) +
                strip(template.mapController?.mapActionStrip) + actions(template.contentTemplate)
            is ListTemplate -> strip(template.actionStrip) + template.header?.endHeaderActions.orEmpty()
            is SearchTemplate -> strip(template.actionStrip)
            is MessageTemplate -> template.actions + strip(template.actionStrip)
            is PaneTemplate -> template.pane.actions + strip(template.actionStrip)
            is GridTemplate -> strip(template.actionStrip)
            else -> emptyList()
        }

        fun rows(template: Template): List<Row> = when (template) {
            is MapWithContentTemplate -> rows(template.contentTemplate)
            is ListTemplate -> (template.singleList?.items.orEmpty() +
                template.sectionedLists.flatMap { it.itemList.items }).filterIsInstance<Row>()
            is PaneTemplate -> template.pane.rows
            is SearchTemplate -> template.itemList?.items.orEmpty().filterIsInstance<Row>()
            else -> emptyList()
        }

        /** The message a template's empty list shows, or null. */
        private fun noItems(template: Template): Any? = when (template) {
            is MapWithContentTemplate -> noItems(template.contentTemplate)
            is ListTemplate -> template.singleList?.noItemsMessage
            is SearchTemplate -> template.itemList?.noItemsMessage
            else -> null
        }

        private fun strip(strip: ActionStrip?): List<Action> = strip?.actions.orEmpty()

        /** An action's title, else the name of its icon's drawable, else its standard type. */
        fun label(action: Action): String {
            action.title?.let { return it.toString() }
            val icon = action.icon?.icon
            if (icon != null && icon.type == androidx.core.graphics.drawable.IconCompat.TYPE_RESOURCE) {
                return RuntimeEnvironment.getApplication().resources.getResourceEntryName(icon.resId)
            }
            return Action.typeToString(action.type)
        }

        /** One line: the template's kind, title, rows, actions and guidance. */
        fun describe(template: Template): String {
            val parts = mutableListOf(template.javaClass.simpleName)
            when (template) {
                is NavigationTemplate -> when (val info = template.navigationInfo) {
                    is RoutingInfo -> parts += "routing=" + (info.currentStep?.cue ?: "loading") +
                        " in ${info.currentDistance?.displayDistance}"
                    is MessageInfo -> parts += "message=${info.title}" + (info.text?.let { " / $it" } ?: "")
                    else -> Unit
                }
                is MapWithContentTemplate -> parts += describe(template.contentTemplate)
                is ListTemplate -> parts += "title=${template.header?.title}" + (if (template.isLoading) " loading" else "")
                is MessageTemplate -> parts += "title=${template.header?.title} message=${template.message}"
                is PaneTemplate -> parts += "title=${template.header?.title}"
                is SearchTemplate -> parts += "text=${template.initialSearchText}" + (if (template.isLoading) " loading" else "")
                is GridTemplate -> parts += "title=${template.header?.title} items=" +
                    (template.singleList?.items.orEmpty().filterIsInstance<GridItem>().map { it.title })
                else -> Unit
            }
            rows(template).takeIf { it.isNotEmpty() }?.let { rows -> parts += "rows=" + rows.map { it.title } }
            noItems(template)?.let { parts += "empty=$it" }
            if (template !is MapWithContentTemplate) {
                actions(template).takeIf { it.isNotEmpty() }?.let { parts += "actions=" + it.map(::label) }
            } else {
                strip(template.actionStrip).takeIf { it.isNotEmpty() }?.let { parts += "actions=" + it.map(::label) }
            }
            return parts.joinToString(" ")
        }
    }
}

// ---- Dart's trip service on the headless engine, for the jobs that need a trip ----

private val route1 = listOf(24.70, 46.67, 24.75, 46.68, 24.80, 46.70)
private val route2 = listOf(24.70, 46.67, 24.72, 46.72, 24.80, 46.70)

private fun route(id: String, coordinates: List<Double>, summary: String, seconds: Double) =
    mapOf(
        "routeChoiceId" to id, "coordinates" to coordinates, "distanceMeters" to 14_000.0,
        "durationSeconds" to seconds, "summary" to summary,
    )

private fun chargingPage(selected: Boolean) = mapOf(
    "title" to "Charging plan",
    "sections" to listOf(
        mapOf("title" to "Along the route", "rows" to listOf(mapOf("stationId" to "st-9", "text" to "Volt Hub", "isSelected" to selected))),
    ),
    "selectedStopIds" to if (selected) listOf("st-9") else emptyList(),
)

/** Dart's trip service: a plan of two routes, a charging plan with one stop, a replan. */
internal fun CarSessionRig.planService() {
    carplay["planTrip"] = { args ->
        CarSessionRig.ok(
            args, "planId" to "plan-1", "planRevision" to 1,
            "routes" to listOf(route("r1", route1, "King Fahd Rd", 900.0), route("r2", route2, "Ring Rd", 1_100.0)),
        )
    }
    carplay["chargingPlan"] = { args -> CarSessionRig.ok(args, "chargingPlan" to chargingPage(false)) }
    carplay["toggleChargingStop"] = { args ->
        CarSessionRig.ok(
            args, "planId" to "plan-1", "planRevision" to 2, "routeChoiceId" to "r2",
            "routes" to listOf(route("r2", route2, "Ring Rd", 1_500.0)),
            "chargingPlan" to chargingPage(true),
        )
    }
}

/** Picks Home from Where to, as the driver does. */
internal fun CarSessionRig.pickHome() {
    dart.invokeMethod(
        CarPhoneRecents.CHANNEL, "record",
        mapOf(
            "version" to 1, "idempotencyKey" to "k-home",
            "destination" to mapOf("placeId" to "place-home", "label" to "Home", "lat" to 24.80, "lng" to 46.70),
        ),
    )
    fix(24.70, 46.67)
    tap("Where to?")
    tapRow("Home")
}

private val home = mapOf("destinationLabel" to "Home", "destinationLat" to 24.80, "destinationLng" to 46.70)

/** Dart's active trip on [coordinates] at [sequence]. */
internal fun activeTrip(sequence: Long, coordinates: List<Double> = route2, extra: Map<String, Any?> = emptyMap()) =
    home + mapOf(
        "phase" to "guidance", "coordinates" to coordinates, "eventSequence" to sequence,
        "distanceMeters" to 14_000.0, "durationSeconds" to 1_100.0,
        "guidanceSnapshot" to mapOf("instruction" to "Head north", "roadName" to "Ring Rd"),
    ) + extra

/** From Home's preview to guidance: Go, and Dart's trip service starts trip-1. */
internal fun CarSessionRig.guideHome() {
    planService()
    carplay["startTrip"] = { args ->
        CarSessionRig.ok(args, "status" to "guidance", "tripSessionId" to "trip-1", "activeTrip" to activeTrip(1))
    }
    pickHome()
    tap("Go")
}

/** Dart's guidance event [kind] for trip-1 at [sequence]. */
internal fun CarSessionRig.event(sequence: Long, kind: String, payload: Map<String, Any?>) =
    fromDart(
        "guidanceEvent",
        mapOf("tripSessionId" to "trip-1", "eventSequence" to sequence, "kind" to kind, "payload" to payload),
    ) as Map<*, *>

/** A guidance snapshot at [lat], [lng] with [guidance]. */
internal fun CarSessionRig.snapshot(sequence: Long, lat: Double, lng: Double, guidance: Map<String, Any?>) =
    event(
        sequence, "guidanceSnapshot",
        mapOf(
            "pose" to mapOf("lat" to lat, "lng" to lng, "heading" to 30.0, "speedMetersPerSecond" to 12.0, "capturedAt" to "2025-03-01T08:00:00.000Z"),
            "guidance" to guidance,
        ),
    )

/**
 * Dart's trip service writes trip-1 to the active-trip journal of the headless engine and
 * registers its guidance executor, as it does once the trip runs.
 */
internal fun CarSessionRig.journalTrip() {
    val journal = ActiveTripJournalCoordinator.CHANNEL
    val writer = dart.call(journal, "openWriter", mapOf("version" to 1)).await().getOrThrow() as Map<*, *>
    val generation = (writer["generation"] as Number).toLong()
    dart.call(
        journal, "commit",
        mapOf(
            "version" to 1, "writerToken" to writer["writerToken"], "generation" to generation,
            "snapshotJson" to snapshotJson(generation, "trip-1", "Home"), "operationId" to "op-start",
        ),
    ).await().getOrThrow()
    val executor = NavigationTripGuidanceExecutorChannel.CHANNEL
    dart.setMethodHandler(executor) { true }
    dart.invokeMethod(executor, "registerGuidanceExecutor", mapOf("tripId" to "trip-1", "runtimeGeneration" to 1))
    idle()
}
