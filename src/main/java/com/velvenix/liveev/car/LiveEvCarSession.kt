/*
 * Wires up one Android Auto session. onCreateScreen initialises the Flutter loader and MapLibre,
 * takes a projection lease, and builds two map drivers, the appearance watcher, location, the
 * voice gate and the trip controller. It also installs itself as the sink for engine and phone
 * channel callbacks. Screens call back in to move through the screen stack, open reports and
 * alerts, while the trip controller drives the UI through the CarTripUi overrides. The lifecycle
 * callbacks start and stop location by visibility and trip phase. On destroy, a guiding or
 * handover-pending trip is handed to CarServiceContinuation with its runtime pieces; otherwise
 * sinks, location and the engine are torn down.
 */
package com.velvenix.liveev.car

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.car.app.AppManager
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.Session
import androidx.car.app.model.Action
import androidx.car.app.model.Alert
import androidx.car.app.model.AlertCallback
import androidx.car.app.model.CarText
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.Trip
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.velvenix.liveev.NavVoiceMute
import com.velvenix.liveev.R
import com.velvenix.liveev.car.screens.CarBrowseScreen
import com.velvenix.liveev.car.screens.CarChargersScreen
import com.velvenix.liveev.car.screens.CarChargingPlanScreen
import com.velvenix.liveev.car.screens.CarGuidanceScreen
import com.velvenix.liveev.car.screens.CarMessageScreen
import com.velvenix.liveev.car.screens.CarReportScreen
import com.velvenix.liveev.car.screens.CarRoutePreviewScreen
import com.velvenix.liveev.car.screens.CarSearchScreen
import com.velvenix.liveev.car.screens.CarSettingsScreen
import com.velvenix.liveev.car.screens.CarStationDetailScreen
import com.velvenix.liveev.car.screens.CarWhereToScreen
import com.velvenix.liveev.link.PhoneDirectionsCoordinator
import com.velvenix.liveev.link.ProjectionLink
import com.velvenix.liveev.navmap.NavCarMirrorHub
import com.velvenix.liveev.trip.SettingsSyncChannel
import io.flutter.FlutterInjector
import org.maplibre.android.MapLibre

/**
 * One Android Auto session. Owns what the car screens share: the map driver, the connection
 * lease, location, recents, the trip controller and the screen-transition helpers.
 */
class LiveEvCarSession :
    Session(),
    DefaultLifecycleObserver,
    CarTripUi {
    /**
     * Taken in onCreateScreen and released and nulled in onDestroy; the phone-directions lease
     * lambda reads it first and falls back to continuationLease.
     */
    private var connectionLease: Long? = null
    /**
     * Set to the connection lease only when a trip is retained past destroy, and reset to null
     * when retention fails, so the lease stays reachable after connectionLease is cleared.
     */
    private var continuationLease: Long? = null
    /**
     * Main map driver, built in onCreateScreen; the trip fanout, the location callback, the driver
     * listener and several channel sinks all point at it.
     */
    internal lateinit var driver: CarMapDriver

    // Companion map that follows the phone's guidance; released on destroy unless a retained
    // runtime has taken it over.
    private var phoneCompanion: CarCompanionMap? = null
    /**
     * Registered as the AppManager surface callback and destroyed at the end of onDestroy.
     */
    private lateinit var surfaceHost: CarMapSurfaceHost
    /**
     * Pushes its dark flag to both drivers through sinks; onDestroy stops it only when the trip is
     * not retained, otherwise the continuation release stops it.
     */
    internal lateinit var appearance: CarAppearanceWatcher
        private set
    /**
     * Shared by both drivers and the engine host; cleared in onDestroy.
     */
    private val icons = CarIconUnion()
    /**
     * The typeface is supplied as a lambda, so this field initializer does not itself open
     * carContext's assets; cleared in onDestroy.
     */
    internal val maneuverIcons =
        CarManeuverIcons { Typeface.createFromAsset(carContext.assets, "flutter_assets/fonts/MaterialIcons-Regular.otf") }

    /**
     * Its fixes reach the driver through the constructor callback and the bridge and trip through
     * the two consumers added near the end of onCreateScreen.
     */
    private lateinit var location: CarLocationSource

    /**
     * Wraps the shared NavVoiceMute; its writer is wired to the bridge host after construction and
     * it is released in onDestroy.
     */
    internal lateinit var phoneMute: CarPhoneVoiceMute
        private set

    /** Last report-menu payload published by the phone. */
    private var phoneReportMenu: Map<*, *>? = null

    /** Last report-menu payload published by the engine. */
    private var engineReportMenu: Map<*, *>? = null

    /**
     * Built before the trip, so its phase lambdas check ::trip.isInitialized on every call.
     */
    internal lateinit var voiceGate: CarNavVoiceGate
        private set

    /**
     * Told in onStart and onStop whether the session is started; handed to the surface host.
     */
    private lateinit var mapLifecycle: CarMapLifecycleOwner
    private lateinit var locationBridge: CarLocationBridge
    /**
     * True from arming until the delayed runnable fires or the intent is disarmed; it blocks a
     * second arm in that window.
     */
    internal var rigNavIntentArmed: Boolean = false
        private set
    internal var rigNavQueryArmed: Boolean = false
        private set

    /**
     * Kept as fields so onDestroy and the continuation release pass removeConsumer the same
     * function instances that were added.
     */
    private val bridgeFixConsumer: (CarFix) -> Unit = { fix -> locationBridge.onFix(fix) }
    private val tripFixConsumer: (CarFix) -> Unit = { fix -> trip.onFix(fix) }
    /**
     * Remembered so teardown clears CarChannelHost.guidanceSink only while it still holds this
     * session's sink.
     */
    private var guidanceSink: CarChannelHost.GuidanceSink? = null
    private lateinit var navigationManager: NavigationManager
    /**
     * Destroyed in onDestroy only when the trip is not retained.
     */
    private lateinit var navigationControl: CarNavigationController<Trip>
    private lateinit var tripMap: CarTripMapFanout
    /**
     * Assigned near the end of onCreateScreen; callbacks registered earlier guard with
     * ::trip.isInitialized.
     */
    internal lateinit var trip: CarTripController<Trip>
        private set
    private lateinit var prefs: CarPrefs
    internal lateinit var recents: CarPhoneRecents
        private set
    /**
     * Records an auto-drive request from the host that arrives before the trip exists; it is
     * replayed once the trip is built.
     */
    private var autoDriveBeforeTrip = false
    internal lateinit var strings: CarStrings
        private set
    /**
     * True while location is kept running with the session stopped; reset in onStart and used to
     * log only the first keep-alive.
     */
    private var backgroundKeepAlive = false
    private lateinit var engine: CarFlutterEngineHost
    /**
     * Serves as an identity token: the deferred install and onDestroy compare it with === against
     * the hub's hook.
     */
    private var phoneProjection: ((Map<String, Any?>?) -> Unit)? = null
    internal var debuggable = false
        private set
    /**
     * Derived from the lifecycle, so it needs no separate flag and is already true inside
     * onDestroy.
     */
    private val destroyed: Boolean get() = lifecycle.currentState == Lifecycle.State.DESTROYED
    private val screenManager: ScreenManager get() = carContext.getCarService(ScreenManager::class.java)

    /**
     * Builds the whole session graph once and returns the first screen. Pieces are created in
     * dependency order, and callbacks that can fire early guard against the lateinit fields
     * assigned later.
     */
    override fun onCreateScreen(intent: Intent): Screen {
        val applicationContext = carContext.applicationContext
        val loader = FlutterInjector.instance().flutterLoader()
        loader.startInitialization(applicationContext)
        // This call blocks until the loader is ready, so the engine started later in this method
        // finds Flutter initialised.
        loader.ensureInitializationComplete(applicationContext, null)
        // The map library singleton is initialised before any CarMapDriver is constructed below.
        MapLibre.getInstance(applicationContext)
        // Computed from the application flags and passed to both map drivers.
        debuggable = CarSettingsRows.debuggable(applicationContext.applicationInfo.flags)
        Log.i(
            TAG,
            "[aa] session create hostApi=${carContext.carAppApiLevel} dark=${if (carContext.isDarkMode) 1 else 0} " +
                "pid=${android.os.Process.myPid()}",
        )
        navigationManager = carContext.getCarService(NavigationManager::class.java)
        // Registered before the trip exists; onAutoDriveEnabled covers that window by buffering
        // into autoDriveBeforeTrip.
        navigationManager.setNavigationManagerCallback(object : NavigationManagerCallback {
            override fun onStopNavigation() {
                trip.onStopNavigation()
            }

            override fun onAutoDriveEnabled() {
                // The host may enable auto drive before the trip controller exists.
                if (::trip.isInitialized) {
                    trip.onAutoDriveEnabled()
                    return
                }
                autoDriveBeforeTrip = true
            }
        })
        prefs = CarPrefs(SharedPreferencesCarKeyValueStore(applicationContext))
        // This lease is released in onDestroy; retention and the phone-directions lambda also read
        // it.
        connectionLease = ProjectionLink.shared.acquire()
        // Non-null when a runtime retained by an earlier session was handed over; the new trip
        // then waits to claim it further down.
        val handoverTripId = CarServiceContinuation.handOver()
        if (handoverTripId != null) {
            CarLog.i("[cptrip] service runtime handover to the new Session trip=$handoverTripId")
        }
        // Logs only when removeRetiredKeys reports that something was removed.
        if (prefs.removeRetiredKeys()) {
            CarLog.i("[aa] retired car keys removed")
        }
        CarRetiredTripJournal.deleteOnce(applicationContext.filesDir)
        strings = CarStrings(carContext)
        // The last-fix lambda returns null until location is assigned later in this method.
        appearance = CarAppearanceWatcher(
            CarAppearance.phoneReader(applicationContext),
            { if (::location.isInitialized) location.lastFix else null },
            CarMainScheduler(),
            CarAppearance.phoneListener(applicationContext),
            host = { carContext.isDarkMode },
        )
        CarLog.i(
            "[aa] appearance policy mode=${appearance.mode} dark=${if (appearance.dark) 1 else 0} " +
                "reason=sessionCreate host=${if (carContext.isDarkMode) 1 else 0}",
        )
        mapLifecycle = CarMapLifecycleOwner()
        driver = CarMapDriver(appearance.dark, debuggable, icons, arrowImage = { CarArrowArt.load(carContext) })
        driver.addListener(driverListener)
        // The fanout starts with the main driver only; the companion driver joins and leaves
        // through CarCompanionMap's attach and detach callbacks.
        tripMap = CarTripMapFanout(driver)
        // Second driver that renders the phone companion map.
        val companionDriver =
            CarMapDriver(appearance.dark, debuggable, icons, arrowImage = { CarArrowArt.load(carContext) })
        // Both sinks are added before start() so each driver follows the watcher's dark flag.
        appearance.addSink { dark -> driver.setDark(dark) }
        appearance.addSink { dark -> companionDriver.setDark(dark) }
        appearance.start()
        val companion = CarCompanionMap(
            companionDriver,
            { tripMap.attachCompanion(companionDriver) },
            { tripMap.detachCompanion(companionDriver) },
        )
        companion.bind()
        phoneCompanion = companion
        // The RTL lambda reads the configuration on each call, so it follows later changes in
        // layout direction.
        surfaceHost = CarMapSurfaceHost(carContext, mapLifecycle, driver) {
            carContext.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        }
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(surfaceHost)
        location = CarLocationSource(carContext) { fix -> driver.onFix(fix) }
        CarChannelHost.browseRadarUxSink = { payload -> driver.onBrowseRadarUx(payload) }
        // Returning false refuses the call. For example, "setRoadReports" while phoneNavActive is
        // true leaves the driver untouched, while any other method is still forwarded.
        CarChannelHost.roadReportsSink = { method, args ->
            // While the phone leads navigation it owns the road-report layer.
            if (driver.phoneNavActive && method == "setRoadReports") {
                false
            } else {
                driver.onEngineRoadReports(method, args)
            }
        }
        // Only the engine's present is refused during phone-led navigation; its dismiss still goes
        // through, and the phone's own present arrives through the mirror hub with no such check.
        CarChannelHost.stillThereSink = { method, args, respond ->
            if (method == "presentStillThere" && driver.phoneNavActive) {
                CarLog.i("[aa] stillThere refused id=${args?.get("id")} reason=phoneLedTrip")
                false
            } else {
                onStillThere(method, args, respond, "engine")
            }
        }
        NavCarMirrorHub.shared.onPresentStillThere = { args, respond ->
            onStillThere("presentStillThere", args, respond, "phone")
        }
        CarChannelHost.reportMenuSink = { args -> onReportMenu("engine", args) }
        NavCarMirrorHub.shared.onPhoneReportMenu = { args -> onReportMenu("phone", args) }
        // The phone sends a bare id, which is wrapped as the args map; respond is a no-op because
        // the dismiss path never calls it.
        NavCarMirrorHub.shared.onDismissStillThere = { id ->
            onStillThere("dismissStillThere", id?.let { mapOf("id" to it) }, { _, _ -> }, "phone")
        }
        CarChannelHost.addListener(markersListener)
        CarChannelHost.addAvailabilityListener(availabilityListener)
        val scheduler = CarMainScheduler()
        val phoneReader = CarPhoneVoiceMute.phoneReader(applicationContext)
        phoneMute = CarPhoneVoiceMute(NavVoiceMute.shared(applicationContext), phoneReader)
        // This listener is removed in onDestroy through sharedOrNull.
        NavVoiceMute.shared(applicationContext).addListener(voiceMuteListener)
        // Speech is allowed only once the trip exists and its phase permits it. The phase name
        // reads "-" before then, and the browse earcon also requires the trip not to be phone-led.
        voiceGate = CarNavVoiceGate(
            phoneMute,
            CarChannelLoopback(),
            { scheduler.elapsedMs() },
            { ::trip.isInitialized && CarVoicePhasePolicy.speechAllowed(trip.state.phase) },
            { if (::trip.isInitialized) trip.state.phase.name else "-" },
            {
                ::trip.isInitialized && !trip.phoneLed &&
                    CarVoicePhasePolicy.browseEarconAllowed(trip.state.phase)
            },
        )
        recents = CarPhoneRecents(applicationContext)
        // The status lambda queries the system each time; the fix lambda reads location.lastFix at
        // call time.
        locationBridge = CarLocationBridge(scheduler, { locationStatus() }, { location.lastFix })
        // Readiness goes to the trip and to phoneMute; the lambda reads trip when it runs, not
        // when it is built.
        val bridgeHost = CarTripBridgeHost { ready ->
            trip.onBridgeReady(ready)
            phoneMute.onBridgeReady(ready)
        }
        phoneMute.writer = { muted, onResult -> bridgeHost.setVoiceMuted(muted, onResult) }
        // Cleared in onDestroy together with the art cache.
        driver.art.source = { request, onResult -> bridgeHost.mapArt(request, onResult) }
        val client = CarTripClient(
            scheduler,
            CarTripTransport { method, args, reply -> CarChannelHost.invokeTrip(method, args, reply) },
        )
        // Every NavigationManager call goes through hostCall, so a host refusal is logged and the
        // call yields false instead of throwing.
        val navigationHost = object : CarNavigationHost<Trip> {
            override fun navigationStarted() {
                hostCall("navigationStarted") { navigationManager.navigationStarted() }
            }

            override fun navigationEnded() {
                hostCall("navigationEnded") { navigationManager.navigationEnded() }
            }

            override fun updateTrip(trip: Trip) {
                hostCall("updateTrip") { navigationManager.updateTrip(trip) }
            }
        }
        val notifier = CarAndroidNavigationNotifier(applicationContext, strings.text(R.string.car_aa_navigation_channel))
        // The lambda reads the lifecycle on each call to tell whether the session is at least
        // STARTED.
        navigationControl = CarNavigationController(navigationHost, scheduler, notifier) {
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        val tripAuthority = CarNativeTripAuthority()
        val directStart = CarPhoneDirectStart()
        // After onDestroy nulls connectionLease, the lambda falls back to continuationLease, which
        // is set only when a trip was retained.
        val phoneDirections = CarPhoneDirections(
            { connectionLease ?: continuationLease },
            { completion -> trip.endFromPhone(completion) },
            { stationId, tripId, completion -> trip.addChargingStopFromPhone(stationId, tripId, completion) },
        )
        val planRecord = CarPlanRecord()
        val foreground = CarTripForeground(applicationContext)
        // Synthetic fixes and the override switch both go into the same location source.
        val testDrive = CarTestDrive(
            scheduler,
            { fix -> location.acceptSynthetic(fix) },
            { enabled -> location.setSyntheticOverride(enabled) },
        )
        // Assembled from the pieces above; this session is passed as the trip's UI, and language
        // and last fix are read lazily through lambdas.
        trip = CarTripController(
            scheduler,
            prefs,
            client,
            bridgeHost,
            tripAuthority,
            directStart,
            phoneDirections,
            planRecord,
            foreground,
            tripMap,
            voiceGate,
            navigationControl,
            { info, estimate, label, flag ->
                CarTripModels.trip(info, estimate, label, flag, maneuverIcons, System.currentTimeMillis())
            },
            this,
            { strings.language },
            { location.lastFix },
            testDrive = testDrive,
        )
        if (handoverTripId != null) {
            // If the trip does not claim the handed-over runtime, the service continuation is
            // released with reason "handoverUnclaimed".
            trip.awaitHandover(handoverTripId) { claimed ->
                if (!claimed) {
                    PhoneDirectionsCoordinator.shared.releaseServiceContinuation("handoverUnclaimed")
                }
            }
        }
        // Installed at once and also kept in guidanceSink, so teardown only clears the hook while
        // it is still this one.
        val sink = CarChannelHost.GuidanceSink { method, args -> trip.onGuidanceChannel(method, args) }
        guidanceSink = sink
        CarChannelHost.guidanceSink = sink
        val projection: (Map<String, Any?>?) -> Unit = { payload ->
            if (::trip.isInitialized) trip.receivePhoneGuidanceProjection(payload)
        }
        phoneProjection = projection
        // Installed on the next main-loop turn, and only if this session still owns the hook.
        scheduler.post {
            if (!destroyed && phoneProjection === projection) {
                NavCarMirrorHub.shared.onGuidance = projection
            }
        }
        // Replays an auto-drive request that arrived before the trip existed.
        if (autoDriveBeforeTrip) {
            trip.onAutoDriveEnabled()
        }
        // Added only after the trip exists, because tripFixConsumer dereferences trip.
        location.addConsumer(bridgeFixConsumer)
        location.addConsumer(tripFixConsumer)
        // The observer callbacks dereference location, mapLifecycle and trip, which are all
        // assigned by this point.
        lifecycle.addObserver(this)
        // Stopped later, either through trip.onSessionDestroy or through the continuation release.
        engine = CarFlutterEngineHost(
            applicationContext,
            icons,
            listOf<CarEngineEndpoint>(bridgeHost, locationBridge, voiceGate, recents),
            voiceGate.loopback,
        )
        engine.start()
        // The launch intent is tagged "create"; onNewIntent tags later ones "new".
        trip.onNavigationIntent(intent.action, intent.dataString, "create")
        val browse = CarBrowseScreen(carContext, this)
        // Browse is pushed first, so it is already on the stack beneath the permission message
        // returned here.
        if (!location.hasPermission()) {
            pushScreen(browse)
            return CarMessageScreen.locationPermission(carContext, this)
        }
        return browse
    }

    /**
     * Kept as a property so the same instance is both added and removed.
     */
    private val markersListener = CarChannelHost.Listener { markers -> driver.onMarkersReady(markers) }

    /**
     * Forwards engine availability to both the driver and the trip.
     */
    private val availabilityListener = CarChannelHost.AvailabilityListener { available ->
        driver.onEngineAvailabilityChanged(available)
        trip.onEngineAvailable(available)
    }

    /** True while the phone leads navigation; reports are then served by the phone. */
    private val reportServedByPhone: Boolean get() = driver.phoneNavActive

    /**
     * The offline flag of the reroute alert last requested, or null when none is up; a change of
     * flag dismisses the older alert first.
     */
    private var rerouteAlertOffline: Boolean? = null
    /**
     * Key and source of the still-there alert currently shown; only the same source can dismiss
     * it.
     */
    private var stillThereKey: String? = null
    private var stillThereSource: String? = null
    /**
     * Advanced on each rig row tap, so successive taps alternate targets as defined by next.
     */
    internal var rigNavTargetNext: CarRigNavTarget = CarRigNavTarget.SELF
        private set

    /**
     * Redraws only when a guidance or settings screen is on top; other screens are left alone.
     */
    private val voiceMuteListener: (Boolean, String) -> Unit = { muted, source ->
        if (!destroyed && screenManager.stackSize > 0 &&
            (screenManager.top is CarGuidanceScreen || screenManager.top is CarSettingsScreen)
        ) {
            CarLog.i("[aa] voice redraw top=${screenManager.top.javaClass.simpleName} muted=${if (muted) 1 else 0} source=$source")
            screenManager.top.invalidate()
        }
    }
    /**
     * canShow requires the session to be RESUMED and not destroyed; dismissals go through
     * hostCall, so a host refusal is only logged.
     */
    internal val alerts = CarAlertArbiter(host = object : CarAlertHost {
        override fun show(alertId: Int, spec: CarAlertSpec) = showHostAlert(alertId, spec)
        override fun dismiss(alertId: Int) { hostCall("dismissAlert") { carContext.getCarService(AppManager::class.java).dismissAlert(alertId) } }
        override fun canShow() = !destroyed && sessionResumed()
    }, scheduler = CarMainScheduler())
    internal val panMode = CarPanMode()
    /**
     * Created on first use on the main looper; it only delays still-there end reports.
     */
    private val stillThereEndHandler by lazy { Handler(Looper.getMainLooper()) }

    companion object {
        private const val TAG = "LiveEVCar"
        const val ARRIVAL_ALERT_KEY = "arrival"

        /** Delay before the end of a still-there alert is reported back. */
        const val STILL_THERE_END_GRACE_MS = 400L
        const val REROUTE_ALERT_KEY = "reroute"
        const val STOP_ALERT_PREFIX = "stop:"
        /**
         * Passed to the arbiter for stop alerts only.
         */
        const val STOP_ALERT_MAX_RESHOWS = 1
    }

    /**
     * A tapped station opens its detail screen; a change in phone navigation re-checks whether
     * background location is still needed.
     */
    private val driverListener = object : CarMapDriver.Listener {
        override fun onStationTapped(row: CarStationRow) {
            openStationDetail(row.id)
        }

        override fun onPhoneNavChanged(active: Boolean) {
            syncBackgroundLocation("phoneNav")
        }
    }

    /** Stores a report-menu payload from the engine or the phone and redraws a screen that shows it. */
    private fun onReportMenu(source: String, args: Map<*, *>?) {
        // Each source keeps its own payload so carReportMenu can fall back from one to the other.
        if (source == "engine") engineReportMenu = args else phoneReportMenu = args
        // Counts as available only when the value is exactly Boolean true.
        val available = args?.get("available") == true
        val items = args?.get("items") as? List<*>
        CarLog.i("[aa] reportMenu source=$source available=$available items=${items?.size ?: 0}")
        if (!destroyed && screenManager.stackSize > 0 &&
            (screenManager.top is CarBrowseScreen || screenManager.top is CarGuidanceScreen)
        ) screenManager.top.invalidate()
    }

    /** The report menu to show: the phone's while it serves reports, else the engine's, each
     *  falling back to the other. Null unless it is available and has items. */
    internal val carReportMenu: Map<*, *>?
        get() {
            // A stored menu is ignored while its side is down: the engine's when the engine is
            // unavailable, the phone's when its report surface is gone.
            val engineMenu = engineReportMenu?.takeIf { CarChannelHost.engineAvailable }
            val phoneMenu = phoneReportMenu?.takeIf { NavCarMirrorHub.shared.phoneReportSurfaceAlive }
            // Example: the phone does not serve reports and the engine menu is dropped as
            // unavailable, so usePhone is true and the phone menu is used. If the phone serves
            // reports but has no live menu, the engine menu is used.
            val usePhone = if (reportServedByPhone) phoneMenu != null else engineMenu == null
            val menu = (if (usePhone) phoneMenu else engineMenu) ?: return null
            val items = menu["items"] as? List<*>
            // A menu marked available but with a missing or empty item list still yields null.
            return if (menu["available"] == true && !items.isNullOrEmpty()) menu else null
        }

    /** Push the report grid; refused (logged only) when no eligible menu exists. */
    internal fun openReport() {
        val menu = carReportMenu
        if (menu == null) {
            CarLog.i("[aa] report grid refused reason=noMenu")
            return
        }
        // Only logged; the report screen reads carReportMenu again itself.
        val served = if (reportServedByPhone) "phone" else "engine"
        CarLog.i("[aa] report grid presented served=$served")
        pushScreen(CarReportScreen(carContext, this, System.currentTimeMillis()))
    }

    /**
     * Sends one report tapped on the car grid: to the phone while it serves reports, otherwise to
     * the engine, falling back to the phone; the result is shown as a toast.
     */
    internal fun sendReportFromCar(family: String, subtype: String, tappedAtMs: Long) {
        val payload = mapOf("family" to family, "subtype" to subtype,
            "tappedAtMs" to tappedAtMs, "surface" to "android_auto_grid")
        val shared = NavCarMirrorHub.shared
        // Unlike carReportMenu, these checks look only at "available", not at the item list.
        val live = phoneReportMenu?.get("available") == true && shared.phoneReportSurfaceAlive
        val engineLive = engineReportMenu?.get("available") == true &&
            CarChannelHost.engineAvailable
        // The order is: phone when it serves reports and is live; then engine when
        // invokeReportFromCar accepts the call; then phone as fallback; otherwise finish with
        // "none". For example, with the engine down and the phone live but not serving, the third
        // branch sends to the phone.
        if (reportServedByPhone && live) { shared.sendReportFromCarToPhone(payload) { r -> sendReportFromCarFinish(family, "phone", r as? Map<*, *>) }; return }
        if (engineLive && CarChannelHost.invokeReportFromCar(payload) { r -> sendReportFromCarFinish(family, "engine", r) }) return
        if (live) { shared.sendReportFromCarToPhone(payload) { r -> sendReportFromCarFinish(family, "phone", r as? Map<*, *>) }; return }
        sendReportFromCarFinish(family, "none", null)
    }

    private fun sendReportFromCarFinish(family: String, to: String, result: Map<*, *>?) {
        // A missing result or status logs as "none", which then selects the failure text.
        val status = result?.get("status") as? String ?: "none"
        CarLog.i("[aa] reportFromCar family=$family to=$to status=$status")
        // After destroy the outcome is only logged, not shown.
        if (destroyed) return
        // A toast string from the result wins; otherwise the text is "sent" only for status "sent"
        // and "failed" for everything else.
        val toast = result?.get("toast") as? String
            ?: if (status == "sent") strings.text(R.string.car_aa_report_sent) else strings.text(R.string.car_aa_report_failed)
        CarToast.makeText(carContext, toast, CarToast.LENGTH_LONG).show()
    }

    /**
     * Compares by identity, so a different instance of the same screen class does not count.
     */
    internal fun isTop(screen: Screen): Boolean =
        !destroyed && screenManager.stackSize > 0 && screenManager.top === screen

    override fun guidanceIsTop(): Boolean = !destroyed &&
        screenManager.stackSize > 0 &&
        screenManager.top is CarGuidanceScreen
    override fun sessionResumed(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /**
     * panMode is told before every push, pop or pop-to-root made through these helpers.
     */
    internal fun pushScreen(screen: Screen) {
        if (destroyed) return
        panMode.onScreenChanged(); screenManager.push(screen)
    }

    override fun popToRootAndPushPreview() {
        if (destroyed) return
        // Clears the stack back to root so the preview sits directly above it.
        popToRootScreen(); pushScreen(CarRoutePreviewScreen(carContext, this, SystemClock.elapsedRealtime()))
    }

    internal fun openChargers() {
        pushScreen(CarChargersScreen(carContext, this, SystemClock.elapsedRealtime()))
    }

    internal fun openWhereTo() {
        pushScreen(CarWhereToScreen(carContext, this, SystemClock.elapsedRealtime()))
    }

    internal fun popScreen() {
        if (destroyed) return
        panMode.onScreenChanged(); screenManager.pop()
    }

    internal fun removeScreen(screen: Screen) {
        if (!destroyed) screenManager.remove(screen)
    }

    private fun popToRootScreen() {
        if (destroyed) return
        panMode.onScreenChanged(); screenManager.popToRoot()
    }

    internal fun openSettings() {
        pushScreen(CarSettingsScreen(carContext, this))
    }

    internal fun openSearch() {
        pushScreen(CarSearchScreen(carContext, this))
    }

    override fun openSearch(query: String) {
        if (destroyed) return
        popToRootScreen(); pushScreen(CarSearchScreen(carContext, this, query))
    }

    /** Tapping a charger: push its detail screen, replacing a detail screen already on top. */
    internal fun openStationDetail(stationId: String) {
        // openedAt is taken before any pop, so the timestamp reflects the tap.
        if (destroyed) return
        val openedAt = SystemClock.elapsedRealtime()
        // Replaces a detail screen on top, so taps do not stack detail screens on each other.
        if (screenManager.top is CarStationDetailScreen) popScreen()
        pushScreen(CarStationDetailScreen(carContext, this, stationId, openedAt))
    }

    /** Starts a trip to the charger, titled by its operator name or a generic label. */
    internal fun navigateToStation(station: CarStationRow) {
        // Falls back to the generic charger label when CarOperatorName.title returns null.
        val name = CarOperatorName.title(station.id, station.name) ?: strings.text(R.string.car_stationGenericCharger)
        trip.pick(CarDestination(CarTripWire.stationPlaceId(station.lat, station.lng), name,
            station.lat, station.lng, station.id))
    }

    internal fun onPanModeChanged(inPanMode: Boolean) {
        if (destroyed) return
        driver.onPanModeChanged(inPanMode)
        // The top screen is redrawn only when panMode reports that its state changed.
        if (panMode.onPanModeChanged(inPanMode)) screenManager.top.invalidate()
    }

    override fun showArrivalToast(destination: String?) {
        if (destroyed) return
        CarToast.makeText(carContext, strings.text(R.string.car_aa_arrived_toast), CarToast.LENGTH_LONG).show()
    }

    override fun popToRootAndPushGuidance() {
        if (destroyed) return
        popToRootScreen(); pushScreen(CarGuidanceScreen(carContext, this, SystemClock.elapsedRealtime()))
    }

    override fun popToRoot() {
        if (!destroyed) popToRootScreen()
    }

    /** Shows a localised toast for a trip notice reason. */
    override fun notice(reason: String) {
        if (destroyed) {
            CarLog.i("[aa] notice reason=$reason dropped (session destroyed)"); return
        }
        CarLog.i("[aa] notice reason=$reason")
        CarToast.makeText(
            carContext,
            strings.text(
                when (reason) {
                    "activeTripExists" -> R.string.car_aa_trip_active
                    "tripActive" -> R.string.car_aa_trip_active
                    "resumeFailed" -> R.string.car_aa_resume_failed
                    "locationUnavailable" -> R.string.car_aa_location_unavailable_trip
                    "noEngine" -> R.string.car_aa_navigation_not_ready
                    "refused" -> R.string.car_aa_navigation_not_ready
                    "navIntentFailed" -> R.string.car_aa_nav_intent_failed
                    "chargingPlanChanged" -> R.string.car_aa_charging_plan_changed
                    "routeOutsideCoverage" -> R.string.car_aa_route_outside_coverage
                    "stopContinueFailed" -> R.string.car_stopContinueFailed
                    "invalidRouteChoice" -> R.string.car_routeStartFailed
                    "startFailed" -> R.string.car_routeStartFailed
                    "startInProgress" -> R.string.car_routeStartFailed
                    "stalePlan" -> R.string.car_routeStartFailed
                    "timeout" -> R.string.car_serviceUnavailable
                    "endFailed" -> R.string.car_arrivalEndFailed
                    else -> R.string.car_routePreparationFailed
                },
            ),
            CarToast.LENGTH_LONG,
        ).show()
    }

    override fun guidanceChanged() {
        if (!destroyed) (screenManager.top as? CarGuidanceScreen)?.invalidate()
    }

    override fun dismissArrivalAlert() {
        if (!destroyed) alerts.dismiss(ARRIVAL_ALERT_KEY)
    }

    override fun tripChanged() {
        if (destroyed) return
        val top = screenManager.top
        // Only guidance and route-preview screens are redrawn; background location is then
        // re-evaluated because the trip phase may have changed.
        if (top is CarGuidanceScreen || top is CarRoutePreviewScreen) top.invalidate()
        syncBackgroundLocation("trip")
    }

    override fun showArrivalAlert(destination: String?) {
        if (destroyed) return
        // If render returns null, the title falls back to the end-trip text.
        val title = CarCopy.render(strings.text(R.string.car_arrivalTitle), mapOf("destination" to (destination ?: "")))
            ?: strings.text(R.string.car_arrivalEndTrip)
        // Shown for 30 000 ms, with a single action that ends the trip.
        alerts.request(CarAlertSpec(ARRIVAL_ALERT_KEY, title, null,
            listOf(CarAlertAction(strings.text(R.string.car_arrivalEndTrip)) { trip.endByDriver() }),
            30_000L, false))
    }

    override fun showRerouteAlert(offline: Boolean, code: String?) {
        if (destroyed) return
        // A change between offline and online dismisses the shown alert, so the new title replaces
        // it rather than waiting behind it.
        if (rerouteAlertOffline != null && rerouteAlertOffline != offline) alerts.dismiss(REROUTE_ALERT_KEY)
        rerouteAlertOffline = offline
        val title = strings.text(if (offline) R.string.car_routeUpdateOffline else R.string.car_routeUpdateFailed)
        // stillHolds keeps the alert only while guidance runs and a reroute state other than NONE
        // is set.
        alerts.request(CarAlertSpec(REROUTE_ALERT_KEY, title,
            strings.text(CarServiceMessage.rerouteMessage(code)),
            listOf(CarAlertAction(strings.text(R.string.car_commonDone)) { CarLog.i("[aa] reroute alert done") }),
            30_000L, true,
            stillHolds = { !destroyed && trip.state.phase == CarTripPhase.GUIDANCE && trip.reroute != CarRerouteState.NONE }))
    }

    override fun showChargingPlan() {
        // Does nothing without a plan, refreshes it if already on top, and pushes it only over the
        // route preview.
        if (destroyed || trip.chargingPlan == null) return
        val top = screenManager.top
        if (top is CarChargingPlanScreen) {
            top.invalidate()
            return
        }
        if (top !is CarRoutePreviewScreen) {
            CarLog.i("[aa] chargingPlan not shown (top=${top.javaClass.simpleName})")
            return
        }
        pushScreen(CarChargingPlanScreen(carContext, this))
    }

    override fun closeChargingPlan() {
        if (destroyed) return
        if (screenManager.top is CarChargingPlanScreen) {
            popScreen()
            return
        }
        // A charging plan buried under other screens is removed without disturbing the top.
        screenManager.screenStack.filterIsInstance<CarChargingPlanScreen>().forEach { screen ->
            CarLog.i("[aa] chargingPlan removed under top=${screenManager.top.javaClass.simpleName}")
            removeScreen(screen)
        }
    }

    override fun showStopAlert(tripId: String, stopId: String, title: String) {
        if (destroyed) return
        val titleText = CarCopy.render(strings.text(
            R.string.car_stopArrivalTitle), mapOf("stopName" to title)) ?: title
        // The key embeds trip and stop ids, for example "stop:t1:s2", so each stop gets its own
        // alert and dismissStopAlert clears them all by prefix.
        alerts.request(CarAlertSpec(
            "$STOP_ALERT_PREFIX$tripId:$stopId", titleText,
            strings.text(R.string.car_stopContinueWhenReady),
            listOf(
                CarAlertAction(strings.text(R.string.car_stopContinue)) { trip.continuePastStop(tripId, stopId) },
                CarAlertAction(strings.text(R.string.car_commonEndTrip)) { trip.endByDriver() },
            ), 30_000L, true, STOP_ALERT_MAX_RESHOWS,
            stillHolds = { !destroyed && trip.state.phase == CarTripPhase.GUIDANCE && trip.state.tripId == tripId && trip.heldStopId == stopId && !trip.continueInFlight }))
    }

    override fun dismissStopAlert() {
        if (!destroyed) alerts.dismissAll(STOP_ALERT_PREFIX)
    }

    override fun dismissRerouteAlert() {
        // Reset even after destroy, so a later reroute alert does not compare against a stale
        // flag.
        rerouteAlertOffline = null
        if (!destroyed) alerts.dismiss(REROUTE_ALERT_KEY)
    }

    /**
     * Presents or dismisses a still-there question coming from the engine or the phone. The
     * answer is reported through [respond] exactly once; later answers are only logged.
     */
    internal fun onStillThere(
        method: String,
        args: Map<*, *>?,
        respond: (String, String) -> Unit,
        source: String,
    ): Boolean {
        // After destroy both present and dismiss report false.
        if (destroyed) return false
        if (method == "dismissStillThere") {
            val id = args?.get("id") as? String
            // A dismiss returns true even when nothing is shown or the id and source do not match.
            // For example, a phone dismiss for "a" while the engine owns "stillthere:a" is
            // ignored.
            val key = stillThereKey ?: return true
            if (stillThereSource == source && (id == null || key == "stillthere:$id")) {
                stillThereKey = null
                stillThereSource = null
                alerts.dismiss(key)
            }
            return true
        }
        // A present needs string id, title, yes and no; any missing one refuses it with false.
        if (args == null) return false
        val id = args["id"] as? String ?: return false
        val title = args["title"] as? String ?: return false
        val yes = args["yes"] as? String ?: return false
        val no = args["no"] as? String ?: return false
        // Defaults to 10 000 ms with a floor of 1 000 ms; for example ttlMs 500 becomes 1 000.
        val ttlMs = ((args["ttlMs"] as? Number)?.toLong() ?: 10_000L).coerceAtLeast(1_000L)
        // Any earlier still-there alert is dismissed before the new one is requested.
        stillThereKey?.let { alerts.dismiss(it) }
        val key = "stillthere:$id"
        var ended = false
        // The ended flag lets respond run once per alert; the key is cleared only if this alert
        // still owns it.
        val finish: (String) -> Unit = { answer ->
            if (ended) {
                CarLog.i("[aa] stillThere late id=$id answer=$answer (already ended)")
            } else {
                ended = true
                if (stillThereKey == key) { stillThereKey = null; stillThereSource = null }
                CarLog.i("[aa] stillThere answered id=$id answer=$answer")
                respond(id, answer)
            }
        }
        val spec = CarAlertSpec(
            key, title, null,
            listOf(CarAlertAction(yes) { finish("still_there") },
                CarAlertAction(no) { finish("not_there") }),
            ttlMs, false,
            onEnd = { reason ->
                stillThereEndHandler.postDelayed({ finish(if (reason == "timeout") "dismissed" else reason) }, STILL_THERE_END_GRACE_MS)
            },
        )
        // requestNow must show the alert immediately; on refusal the key stays unset and the
        // caller gets false.
        if (!alerts.requestNow(spec)) {
            CarLog.i("[aa] stillThere refused id=$id showing=${alerts.showingKey}")
            return false
        }
        stillThereKey = key
        stillThereSource = source
        CarLog.i("[aa] stillThere presented id=$id family=${args["family"]}")
        return true
    }

    /**
     * Builds the host alert from the spec and returns whether the host accepted it.
     */
    private fun showHostAlert(alertId: Int, spec: CarAlertSpec): Boolean {
        val builder =
            Alert.Builder(alertId, CarText.create(spec.title), spec.durationMs).apply {
                spec.subtitle?.let { setSubtitle(CarText.create(it)) }
                // Only the first two actions are added; any further ones are dropped.
                spec.actions.take(2).forEach { alertAction ->
                    addAction(Action.Builder().setTitle(alertAction.title).setOnClickListener { alertAction.onClick() }.build())
                }
                // Host cancel and dismiss events are routed to the arbiter by alert id.
                setCallback(object : AlertCallback {
                    override fun onCancel(reason: Int) {
                        alerts.onCancel(alertId, reason)
                    }

                    override fun onDismiss() {
                        alerts.onDismiss(alertId)
                    }
                })
            }
        return hostCall("showAlert") { carContext.getCarService(AppManager::class.java).showAlert(builder.build()) }
    }

    /** Runs a host API call; a host that refuses it (RuntimeException) yields false. */
    private fun hostCall(name: String, call: () -> Unit): Boolean =
        try {
            call()
            true
        } catch (e: RuntimeException) {
            CarLog.w("[aa] $name refused: ${e.javaClass.simpleName} ${e.message}")
            false
        }

    private fun locationStatus(): CarLocationBridge.CarLocationStatus {
        val manager = carContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // If the enabled check throws, location is treated as enabled.
        val locationEnabled = try { manager.isLocationEnabled } catch (e: Exception) { true }
        // Either fine or coarse permission counts as "whileInUse".
        val hasPermission =
            carContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                carContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        return CarLocationBridge.CarLocationStatus(
            locationEnabled,
            if (hasPermission) "whileInUse" else "denied",
        )
    }

    /**
     * The runnables are stored as fields so disarm and onDestroy can remove the exact instances
     * posted.
     */
    private val rigScheduler = CarMainScheduler()
    private val rigNavIntentLater =
        Runnable { rigNavIntentArmed = false
            if (destroyed) return@Runnable
            CarLog.i("[aa] rig navIntent delayed fire")
            fireRigNavigationIntent(CarRigNavTarget.SELF) }
    private val rigNavQueryLater =
        Runnable { rigNavQueryArmed = false
            if (destroyed) return@Runnable
            CarLog.i("[aa] rig navQuery delayed fire")
            fireRigNavigationIntent(CarRigNavTarget.SELF, "geo:0,0?q=OneHealth") }

    /** Fires a navigation intent at this app or the host; a refused self-target retries at the host. */
    internal fun fireRigNavigationIntent(
        target: CarRigNavTarget,
        rigUri: String = "geo:30.0729,31.4094?q=Cairo+Festival+City",
    ) {
        if (destroyed) return
        val uri = Uri.parse(rigUri)
        CarLog.i("[aa] rig navIntent start uri=$rigUri target=${target.wire}")
        // SELF addresses this app's car service component, while HOST sends the intent with no
        // component.
        val accepted = when (target) {
            CarRigNavTarget.SELF -> hostCall("startCarApp") {
                carContext.startCarApp(
                    Intent("androidx.car.app.action.NAVIGATE", uri)
                        .setComponent(ComponentName(carContext, LiveEvCarAppService::class.java)),
                )
            }
            CarRigNavTarget.HOST -> hostCall("startCarApp") {
                carContext.startCarApp(Intent("androidx.car.app.action.NAVIGATE", uri))
            }
        }
        // Recurses at most once, because the HOST branch never retries.
        if (!accepted && target == CarRigNavTarget.SELF) {
            CarLog.w("[aa] rig navIntent target=self refused -> host")
            fireRigNavigationIntent(CarRigNavTarget.HOST, rigUri)
        }
    }

    internal fun onRigNavigationIntentRow() {
        val target = rigNavTargetNext
        // The target is advanced before firing, so a refused attempt still moves to the next
        // target.
        rigNavTargetNext = target.next
        fireRigNavigationIntent(target)
    }

    internal fun armRigNavigationIntent() {
        // A second arm while armed, or any arm after destroy, is ignored.
        if (destroyed || rigNavIntentArmed) return
        rigNavIntentArmed = true
        CarLog.i("[aa] rig navIntent armed inMs=20000 target=self")
        rigScheduler.postDelayed(rigNavIntentLater, CarRigNavIntent.DELAY_MS)
    }

    internal fun armRigNavigationQuery() {
        if (destroyed || rigNavQueryArmed) return
        rigNavQueryArmed = true
        CarLog.i("[aa] rig navQuery armed inMs=20000 uri=geo:0,0?q=OneHealth")
        rigScheduler.postDelayed(rigNavQueryLater, CarRigNavIntent.DELAY_MS)
    }

    internal fun disarmRigNavigationQuery() {
        // Does nothing when not armed.
        if (!rigNavQueryArmed) return
        rigNavQueryArmed = false
        rigScheduler.remove(rigNavQueryLater)
        CarLog.i("[aa] rig navQuery disarmed")
    }

    internal fun disarmRigNavigationIntent() {
        if (!rigNavIntentArmed) return
        rigNavIntentArmed = false
        rigScheduler.remove(rigNavIntentLater)
        CarLog.i("[aa] rig navIntent disarmed")
    }

    override fun onCarConfigurationChanged(newConfiguration: Configuration) {
        // Re-evaluates the appearance when the host configuration changes, for example on a day or
        // night switch.
        appearance.apply("hostConfiguration")
    }

    /** Theme chosen on the car: written to the phone settings, then re-applied here. */
    internal fun chooseAppearance(mode: String) {
        CarLog.i("[aa] appearance chosen mode=$mode source=car")
        // The appearance is re-applied whether the phone write succeeded or failed.
        SettingsSyncChannel.shared(carContext).publishThemeMode(mode) { written ->
            CarLog.i("[aa] appearance phone write=${if (written) "ok" else "failed"} mode=$mode")
            appearance.apply("carSetting")
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Ignored after destroy or before the trip exists.
        if (!destroyed && ::trip.isInitialized) trip.onNavigationIntent(intent.action, intent.dataString, "new")
    }

    override fun onStart(owner: LifecycleOwner) {
        CarLog.i("[aa] session visible=1")
        // Visibility makes any background keep-alive moot, so the flag is reset and location
        // started.
        backgroundKeepAlive = false
        mapLifecycle.setSessionStarted(true)
        location.start()
    }

    /**
     * alerts.canShow requires RESUMED, so the arbiter is told each time presentation changes.
     */
    override fun onResume(owner: LifecycleOwner) { trip.onPresentationChanged(); alerts.onPresentationChanged() }
    override fun onPause(owner: LifecycleOwner) { trip.onPresentationChanged() }
    /**
     * True only with phone guidance present that is phone-led, not held, not degraded and not yet
     * arrived.
     */
    private fun phoneLedGuiding(): Boolean = trip.phoneGuidance?.let { trip.phoneLed && !trip.phoneHeld && !trip.phoneDegraded && !it.arrivedAtDestination } == true
    private fun keepLocationWhileStopped(): Boolean =
        CarLocationKeepAlive.tripKeepsLocation(trip.state.phase) || phoneLedGuiding()

    /**
     * While the session is not started, keeps location running only as long as the trip phase or
     * phone-led guidance needs it.
     */
    private fun syncBackgroundLocation(reason: String) {
        // Only acts while stopped, because onStart and onStop handle location while the session is
        // started.
        if (destroyed || lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (keepLocationWhileStopped()) {
            location.start()
            // Logs only on entering keep-alive, not on each repeat.
            if (!backgroundKeepAlive) CarLog.i("[aa] loc keepAlive reason=$reason phase=${trip.state.phase} phoneLed=${if (phoneLedGuiding()) 1 else 0}")
            backgroundKeepAlive = true
        } else {
            location.stop()
            backgroundKeepAlive = false
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        CarLog.i("[aa] session visible=0")
        mapLifecycle.setSessionStarted(false)
        // Keeps location running, without restarting it, when the phase or phone-led guidance
        // needs it; otherwise location is stopped.
        if (CarLocationKeepAlive.shouldRun(false, trip.state.phase) || phoneLedGuiding()) {
            backgroundKeepAlive = true
            CarLog.i("[aa] loc keepAlive phase=${trip.state.phase} phoneLed=${if (phoneLedGuiding()) 1 else 0}")
        } else { location.stop(); backgroundKeepAlive = false }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Log.i(TAG, "[aa] session destroy")
        // Listeners are removed first, so no redraw or marker callback runs during teardown.
        NavVoiceMute.sharedOrNull?.removeListener(voiceMuteListener)
        if (::phoneMute.isInitialized) phoneMute.release()
        CarChannelHost.removeListener(markersListener)
        CarChannelHost.removeAvailabilityListener(availabilityListener)
        // Only drop a projection hook this session actually installed.
        val shared = NavCarMirrorHub.shared
        // Another owner's hook is left in place.
        if (shared.onGuidance === phoneProjection) shared.onGuidance = null
        phoneProjection = null
        // A trip kept alive for continuation keeps location, sinks and the engine running.
        if (!retainTripForContinuation() && !retainPendingHandover()) {
            location.stop()
            location.removeConsumer(bridgeFixConsumer)
            location.removeConsumer(tripFixConsumer)
            if (CarChannelHost.guidanceSink === guidanceSink) CarChannelHost.guidanceSink = null
            guidanceSink = null
            CarChannelHost.browseRadarUxSink = null; CarChannelHost.roadReportsSink = null
            CarChannelHost.stillThereSink = null; CarChannelHost.reportMenuSink = null
            NavCarMirrorHub.shared.onPresentStillThere = null; NavCarMirrorHub.shared.onDismissStillThere = null
            NavCarMirrorHub.shared.onPhoneReportMenu = null
            voiceGate.silenceForDestroy()
            // Read before onSessionDestroy runs; a pending handover is then aborted and the
            // service continuation released.
            val pendingTripId = trip.pendingHandoverTripId
            // engine.stop is passed as the completion of the trip's own teardown.
            trip.onSessionDestroy { engine.stop() }
            if (pendingTripId != null) {
                CarLog.i("[cptrip] handoverAborted trip=$pendingTripId by=sessionDestroy")
                PhoneDirectionsCoordinator.shared.releaseServiceContinuation("handoverAborted")
            }
        }
        // When the trip is retained, the companion map and watcher stay alive and the continuation
        // release stops them.
        if (!trip.retained) { phoneCompanion?.release(); phoneCompanion = null; appearance.stop() }
        if (::navigationControl.isInitialized && !trip.retained) navigationControl.destroy()
        // Released even when a trip is retained; the retained trip keeps the value in
        // continuationLease.
        connectionLease?.let { ProjectionLink.shared.release(it) }
        connectionLease = null
        // The host refuses this while a retained trip still navigates; the rest of the teardown
        // goes on.
        hostCall("clearNavigationManagerCallback") { navigationManager.clearNavigationManagerCallback() }
        // The remaining teardown runs whether or not the trip was retained.
        driver.removeListener(driverListener)
        surfaceHost.destroy()
        alerts.reset(); icons.clear(); maneuverIcons.clear()
        driver.art.source = null; driver.art.clear(); panMode.reset()
        // Pending rig runnables are removed and both armed flags cleared.
        rigScheduler.remove(rigNavIntentLater); rigNavIntentArmed = false
        rigScheduler.remove(rigNavQueryLater); rigNavQueryArmed = false
    }

    /**
     * Keeps the guiding trip running after the session goes away, tied to the connection lease.
     * Returns whether it was retained; otherwise the normal destroy teardown runs.
     */
    private fun retainTripForContinuation(): Boolean {
        // Requires a lease, a guiding trip id and a retainable trip, and the coordinator must
        // accept the lease.
        val lease = connectionLease ?: return false
        val tripId = trip.guidingTripId ?: return false
        if (!trip.retainable()) return false
        if (!PhoneDirectionsCoordinator.shared.retainServiceGuidanceAcrossDisconnect(lease, tripId)) {
            CarLog.i("[cptrip] service runtime NOT retained trip=$tripId reason=noServiceLease")
            return false
        }
        continuationLease = lease
        val ok = trip.retainForContinuation { reason -> CarServiceContinuation.release(reason) }
        // A failure after the coordinator accepted releases it with "notRetainable" and clears
        // continuationLease.
        if (!ok) { PhoneDirectionsCoordinator.shared.releaseServiceContinuation("notRetainable"); continuationLease = null; return false }
        // Nothing extra to release for a guiding trip.
        retainRuntime(tripId) {}
        return true
    }

    /**
     * Keeps a trip that is still waiting for its handover alive after the session goes away,
     * with location running and engine availability still forwarded to the trip.
     */
    private fun retainPendingHandover(): Boolean {
        val lease = connectionLease ?: return false
        // Only applies when a handover is still pending; unlike retainTripForContinuation, the
        // coordinator is not consulted.
        val tripId = trip.pendingHandoverTripId ?: return false
        continuationLease = lease
        val ok = trip.retainPendingHandover { reason -> CarServiceContinuation.release(reason) }
        if (!ok) { continuationLease = null; return false }
        // Location is started and a fresh availability listener added, because onDestroy already
        // removed the session's own listener.
        location.start()
        val availability = CarChannelHost.AvailabilityListener { available -> trip.onEngineAvailable(available) }
        CarChannelHost.addAvailabilityListener(availability)
        retainRuntime(tripId) { CarChannelHost.removeAvailabilityListener(availability) }
        return true
    }

    /**
     * Hands the runtime pieces of a retained trip to [CarServiceContinuation]; its release tears
     * them down and either hands the continuation to a successor or releases it.
     */
    private fun retainRuntime(tripId: String, releaseExtra: () -> Unit) {
        // Captured into locals so the release closure does not depend on session fields that
        // change later, such as phoneCompanion being nulled.
        val sinkAtRetain = guidanceSink
        val holder = trip
        val engineToStop = engine
        val loc = location
        val gate = voiceGate
        val watcher = appearance
        // A new companion around the main driver is made if none is held.
        val companion = phoneCompanion ?: CarCompanionMap(driver)
        phoneCompanion = null
        CarServiceContinuation.retain(CarServiceContinuation.Retained(
            tripId = tripId,
            release = { reason ->
                releaseExtra()
                companion.release()
                watcher.stop()
                holder.releaseContinuation(reason)
                loc.stop(); loc.removeConsumer(bridgeFixConsumer); loc.removeConsumer(tripFixConsumer)
                if (sinkAtRetain != null && CarChannelHost.guidanceSink === sinkAtRetain) CarChannelHost.guidanceSink = null
                gate.silenceForDestroy(); engineToStop.stop()
                val coordinator = PhoneDirectionsCoordinator.shared
                if (reason == "successor") coordinator.handOverServiceContinuation(tripId)
                else coordinator.releaseServiceContinuation(reason)
            },
        ))
        // The companion is rebound on the next main-loop turn only if the continuation still
        // belongs to this trip.
        CarMainScheduler().post {
            if (CarServiceContinuation.tripId == tripId) companion.bind()
        }
    }

    /** Starts location for an already started session once the permission is granted. */
    internal fun onLocationPermissionGranted() {
        Log.i(TAG, "[aa] location permission granted")
        // If not started yet, onStart starts location later.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) location.start()
    }
}
