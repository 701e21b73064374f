/*
 * Hosts the Flutter UI on both head units and phones. Before the engine exists, it applies the
 * density override, the window policy and the share-intent rewrite. configureFlutterEngine then
 * starts the trip host, adds the map view factory and voice, and wires several method channels.
 * Head-unit-only work (GNSS hold, attestation, self-update) is gated on
 * HeadUnitDensity.isHeadUnit. Network watching shares defaultNetwork and networkPathCallback
 * between watchNetworkPath and unwatchNetworkPath, and cleanUpFlutterEngine undoes it together
 * with the voice registration.
 */
package com.velvenix.liveev

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.core.view.WindowCompat
import com.velvenix.liveev.navmap.NavMapLibreViewFactory
import com.velvenix.liveev.trip.LiveEvTripHost
import com.velvenix.liveev.trip.TripEngineRole
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    // Son bilinen varsayılan ağ; yalnız main thread'de yazılır.
    private var defaultNetwork: Network? = null

    /**
     * Kept so unwatchNetworkPath can unregister the exact callback; null means nothing is
     * registered.
     */
    private var networkPathCallback: ConnectivityManager.NetworkCallback? = null

    override fun attachBaseContext(newBase: Context) {
        // applyOverrideConfiguration must run before the activity's resources are first used, so
        // it comes before super; a null config leaves the system configuration untouched.
        val config = HeadUnitDensity.overrideConfiguration(newBase)
        if (config != null) applyOverrideConfiguration(config)
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        CarEarlyDiagnostics.markActivityCreating()
        // Runs before super.onCreate, so edge-to-edge drawing and any portrait lock are already
        // set when FlutterActivity builds its view.
        applyWindowPolicy()

        // SEND intent'i super.onCreate'ten önce yeniden yazılır.
        ShareHandoff.rewriteSendIntent(intent)
        super.onCreate(savedInstanceState)
        // Self-update durum intent'i yalnız head unit'te işlenir.
        if (HeadUnitDensity.isHeadUnit(this)) CarSelfUpdate.handleStatusIntent(this, intent)
    }

    // Kenardan kenara çizim; telefon boyutundaki cihazlarda dikey yön kilidi.
    private fun applyWindowPolicy() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (isPhoneSized()) {
            // Example: a phone with smallestScreenWidthDp 411 is below 600 and gets locked; a
            // tablet at 800 keeps free rotation.
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    // Head unit değilse ve en küçük ekran genişliği eşiğin altındaysa telefon sayılır.
    private fun isPhoneSized(): Boolean {
        // The head-unit check comes first, so a head unit is never locked, whatever its width.
        return !HeadUnitDensity.isHeadUnit(this) &&
            resources.configuration.smallestScreenWidthDp < LARGE_SCREEN_MIN_WIDTH_DP
    }

    // Head unit'te Activity ön plandayken GNSS tutulur, arka plana geçince bırakılır.
    override fun onResume() {
        super.onResume()
        // Acquired after super.onResume and released in onPause before super, so each resume is
        // paired with exactly one release.
        if (HeadUnitDensity.isHeadUnit(this)) HeadUnitGnssWarmth.hold(this)
    }

    override fun onPause() {
        if (HeadUnitDensity.isHeadUnit(this)) HeadUnitGnssWarmth.release(this)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        ShareHandoff.rewriteSendIntent(intent)
        super.onNewIntent(intent)
        // Without setIntent, later getIntent calls would still return the launch intent instead of
        // this rewritten one.
        setIntent(intent)
        // Self-update durum intent'i (Activity zaten ayaktayken).
        if (HeadUnitDensity.isHeadUnit(this)) CarSelfUpdate.handleStatusIntent(this, intent)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Voice is unregistered from this engine's messenger so a later engine can register
        // cleanly.
        NavVoiceSpeaker.unregister(flutterEngine.dartExecutor.binaryMessenger)
        // Ağ yolu callback'ini de bırak.
        unwatchNetworkPath()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    // liveev/network_path — varsayılan ağ başka bir ağa geçince Dart'a
    // `available`, izlenen ağ kaybolunca `lost` bildirir.
    private fun watchNetworkPath(channel: MethodChannel) {
        // Dropping any earlier callback first keeps a second configureFlutterEngine from leaving
        // two callbacks registered.
        unwatchNetworkPath()
        // Without the service, nothing is watched and networkPathCallback stays null.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val main = Handler(Looper.getMainLooper())
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The callback arrives off the main thread; posting keeps defaultNetwork
                // main-thread-only, and MethodChannel calls must be made on the platform thread.
                main.post {
                    val previous = defaultNetwork
                    defaultNetwork = network
                    // İlk bağlanma bildirilmez; yalnız başka bir ağa geçiş.
                    if (previous != null && previous != network) {
                        channel.invokeMethod("pathChanged", mapOf("to" to "available"))
                    }
                }
            }
            override fun onLost(network: Network) {
                main.post {
                    // Example: with A as default, onAvailable(B) sends available; a later
                    // onLost(A) no longer matches and sends nothing. onLost(B) sends lost and
                    // resets to null, so the next onAvailable counts as a first connection and
                    // stays silent.
                    if (defaultNetwork == network) {
                        defaultNetwork = null
                        channel.invokeMethod("pathChanged", mapOf("to" to "lost"))
                    }
                }
            }
        }
        // If registration throws, the callback is not stored, so unwatchNetworkPath has nothing to
        // release.
        try {
            cm.registerDefaultNetworkCallback(cb)
            networkPathCallback = cb
        } catch (_: Exception) {
        }
    }

    private fun unwatchNetworkPath() {
        val cb = networkPathCallback ?: return
        // Cleared before unregistering, so a throwing unregister is not attempted again for the
        // same callback.
        networkPathCallback = null
        try {
            getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
        }
    }

    override fun onFlutterUiDisplayed() {
        super.onFlutterUiDisplayed()
        CarEarlyDiagnostics.markUiDisplayed()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        CarEarlyDiagnostics.markEngineReady()
        // Trip host başlatılır ve bu motor UI rolüyle kaydedilir (super'den önce).
        LiveEvTripHost.ensureStarted(applicationContext)
        LiveEvTripHost.registerEngine(flutterEngine, TripEngineRole.UI)
        super.configureFlutterEngine(flutterEngine)

        // MapLibre platform-view fabrikası; lifecycle Activity'den verilir.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "liveev/nav_maplibre_view",
            NavMapLibreViewFactory(
                flutterEngine.dartExecutor.binaryMessenger,
                { lifecycle },
            ),
        )

        // Sürüş yönlendirme sesi.
        NavVoiceSpeaker.register(
            this@MainActivity,
            flutterEngine.dartExecutor.binaryMessenger,
            true,
        )
        // Attestation ve self-update köprüleri yalnız head unit'te.
        if (HeadUnitDensity.isHeadUnit(this@MainActivity)) {
            CarAttestationChannel.register(
                this@MainActivity,
                flutterEngine.dartExecutor.binaryMessenger,
            )
            CarSelfUpdate.register(
                this@MainActivity,
                flutterEngine.dartExecutor.binaryMessenger,
            )
        }
        RecentDestinationCoordinator.register(
            this@MainActivity,
            flutterEngine.dartExecutor.binaryMessenger,
        )

        // Varsayılan-ağ yolu köprüsü. Native `pathChanged` bildirir; Dart
        // `isUnmetered` ile etkin ağın ölçülmeyen internet olup olmadığını sorar.
        val networkPathChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, "liveev/network_path"
        )
        // Watching starts as the channel is created, so every engine configuration gets its own
        // callback tied to this channel.
        watchNetworkPath(networkPathChannel)
        networkPathChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "isUnmetered" -> {
                    var unmetered = false
                    try {
                        val cm = getSystemService(ConnectivityManager::class.java)
                        // Every failure path, whether there is no service, no capabilities or an
                        // exception, leaves unmetered false.
                        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
                        // Both capabilities are required. Example: Wi-Fi with internet and not
                        // metered gives true; metered cellular gives false.
                        if (caps != null &&
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                        ) {
                            unmetered = true
                        }
                    } catch (_: Exception) {
                    }
                    // Exactly one success reply is sent, even when the lookup threw.
                    result.success(unmetered)
                }
                else -> result.notImplemented()
            }
        }

        // Operatör-uygulama köprüsü — paketi açar ya da kurulu olup olmadığını döner.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "liveev/operator_app",
        ).setMethodCallHandler { call, result ->
            val pkg = call.argument<String>("package")
            when (call.method) {
                "launchPackage" -> {
                    if (pkg.isNullOrBlank()) { result.success(false); return@setMethodCallHandler }
                    // A package that is installed but has no launcher activity yields null here
                    // and reports false.
                    val intent = packageManager.getLaunchIntentForPackage(pkg)
                    if (intent == null) {
                        result.success(false)
                    } else {
                        // A failing startActivity is reported to Dart as false rather than thrown.
                        try { startActivity(intent); result.success(true) }
                        catch (_: Exception) { result.success(false) }
                    }
                }
                "isPackageInstalled" -> {
                    if (pkg.isNullOrBlank()) { result.success(false); return@setMethodCallHandler }
                    // Installation is judged by having a launch intent, so the result matches what
                    // launchPackage can actually open.
                    result.success(packageManager.getLaunchIntentForPackage(pkg) != null)
                }
                else -> result.notImplemented()
            }
        }

        // Navigasyon ekran-uyanık bayrağı — Dart açar/kapatır.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "app.liveev.mobile/navigation_screen_awake",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "setNavigationAwake" -> {
                    // A missing or non-Boolean argument counts as false and clears the flag.
                    val on = call.arguments as? Boolean ?: false
                    // Window flags are changed on the UI thread.
                    runOnUiThread {
                        if (on) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        } else {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                    }
                    // The reply goes back right away, possibly before the posted flag change has
                    // run.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    companion object {
        // Bu en küçük genişliğin (dp) altındaki, head unit olmayan cihazlar telefon sayılır.
        const val LARGE_SCREEN_MIN_WIDTH_DP = 600
    }
}
