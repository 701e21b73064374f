/*
 * Drives MainActivity's platform channels under Robolectric by playing Dart's side through the
 * engine's DartSide. Each test sets any device state it needs on the shadows, starts a fresh
 * activity with start(), and calls a channel named in the companion. It then checks both the reply
 * and what Kotlin sent back into Dart, which callsOn reports. Errors are read from the reply's
 * exception code, so a malformed call is checked the same way as a good one.
 */
package com.velvenix.liveev

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.view.WindowManager
import io.flutter.embedding.engine.dart.DartSide
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech

/** Phone jobs P2-P5, P7 and P8, each from MainActivity with Dart played through its engine. */
@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    /**
     * A getter, so each use reads the Application Robolectric made for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() runs create, start, post-create, resume and visible, so the engine is configured and
     * the channels are registered before a test calls them.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The !! fails the test at once if MainActivity has no engine by the time this is read.
     */
    private val ActivityController<MainActivity>.dart: DartSide get() = get().flutterEngine!!.dartExecutor.dart

    @Test
    fun networkPathAnswersUnmeteredAndTellsDartWhenThePathChanges() {
        // Capabilities go on the active network before start(), so the first isUnmetered call
        // already sees an unmetered path.
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val unmetered = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        connectivity.setNetworkCapabilities(manager.activeNetwork, unmetered)
        val dart = start().dart
        assertEquals(true, dart.invokeMethod(NETWORK_PATH, "isUnmetered"))

        // The first network is no change; a switch is, and so is the loss of the default only.
        val callback = connectivity.networkCallbacks.single()
        val wifi = ShadowNetwork.newInstance(1)
        val cell = ShadowNetwork.newInstance(2)
        callback.onAvailable(wifi)
        callback.onAvailable(cell)
        // Cell is the default by now, so losing wifi is expected to send nothing; only the later
        // loss of cell yields "lost".
        callback.onLost(wifi)
        callback.onLost(cell)
        // Idles the main looper so anything posted there has reached Dart before callsOn is read.
        ShadowLooper.idleMainLooper()
        // Each report's arguments are a map whose "to" entry names what the path changed to.
        assertEquals(listOf("available", "lost"), dart.callsOn(NETWORK_PATH).map { (it.arguments as Map<*, *>)["to"] })
    }

    @Test
    fun operatorAppsAreFoundAndLaunched() {
        val operator = ComponentName("com.operator.charge", "com.operator.charge.Main")
        // The activity and its MAIN/LAUNCHER filter are both needed: the first lets the installed
        // check find the package, the second lets a launch intent resolve.
        shadowOf(app.packageManager).addActivityIfNotPresent(operator)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            operator, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        val controller = start()
        fun call(method: String, pkg: String) = controller.dart.invokeMethod(OPERATOR_APP, method, mapOf("package" to pkg))

        assertEquals(true, call("isPackageInstalled", operator.packageName))
        assertEquals(false, call("isPackageInstalled", "com.operator.absent"))
        // A blank package name is expected to answer false rather than fail.
        assertEquals(false, call("isPackageInstalled", " "))
        assertEquals(true, call("launchPackage", operator.packageName))
        // The shadow records the started activity, so the launched component can be compared with
        // the registered one.
        assertEquals(operator, shadowOf(controller.get()).nextStartedActivity.component)
        assertEquals(false, call("launchPackage", "com.operator.absent"))
    }

    @Test
    fun navigationAwakeSetsAndClearsKeepScreenOn() {
        val controller = start()
        val window = shadowOf(controller.get().window)
        // The arguments are a bare boolean, not a map.
        controller.dart.invokeMethod(SCREEN_AWAKE, "setNavigationAwake", true)
        assertTrue(window.getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        controller.dart.invokeMethod(SCREEN_AWAKE, "setNavigationAwake", false)
        assertFalse(window.getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
    }

    @Test
    fun sharedTextBecomesAShareLinkAtCreateAndOnANewIntent() {
        fun send(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        val controller = start(send("Charger here: https://maps.example/p/1"))
        assertEquals(Intent.ACTION_VIEW, controller.get().intent.action)
        assertEquals("liveev://share?u=https%3A%2F%2Fmaps.example%2Fp%2F1", controller.get().intent.dataString)
        // The share reaches the running activity; reading controller.get().intent afterwards
        // expects the rewritten intent to have replaced the old one. Text with no URL is kept
        // whole, with its space encoded as +.
        controller.newIntent(send("Station 12"))
        assertEquals("liveev://share?u=Station+12", controller.get().intent.dataString)
    }

    @Test
    fun navVoiceSpeaksOnceUnmutedListsVoicesAndTellsDartOfMuteChanges() {
        // Voices are put on the shadow before start; only the en-US one should match the "en"
        // filter later.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-one", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("ar-xa-x-one", Locale("ar"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val dart = start().dart
        fun call(method: String, args: Any? = null) = dart.invokeMethod(NAV_VOICE, method, args)

        // Muted until the phone or the car says otherwise.
        assertEquals(false, call("speak", mapOf("text" to "Turn left")))
        assertEquals(true, call("setMuted", mapOf("muted" to false)))
        assertEquals(mapOf("muted" to false, "source" to "phone"), dart.callsOn(NAV_VOICE).last().arguments)
        // stored and carChoice are still null at this point, and the phone's unmute alone decides.
        assertEquals(mapOf("muted" to false, "stored" to null, "carChoice" to null, "authority" to "android"), call("getMuted"))

        // speak answers true before the engine is ready; the text is expected to wait until onInit
        // reports SUCCESS, which the test delivers by hand.
        assertEquals(true, call("speak", mapOf("text" to "Turn left", "language" to "en-US")))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Turn left", tts.lastSpokenText)
        // With interrupt true the new sequence replaces whatever is playing.
        assertEquals(true, call("playParts", mapOf("parts" to listOf(mapOf("text" to "then right")), "interrupt" to true)))
        assertEquals("then right", tts.lastSpokenText)
        assertEquals(true, call("stop"))
        assertTrue(tts.isStopped)
        // Each voice entry is a map with the voice's name; the Arabic voice is filtered out.
        assertEquals(listOf("en-us-x-one"), (call("listVoices", mapOf("language" to "en")) as List<*>).map { (it as Map<*, *>)["name"] })

        // Pinned-voice speech that interrupts a sequence's last part leaves later sequences free to
        // play. A real engine reports the stopped part through onStop, never onDone, unlike the shadow.
        val listener = tts.utteranceProgressListener
        // Wraps the shadow's listener and drops onDone for "navseq-2", standing for the cut-off
        // part, while every other event passes through.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = listener.onStart(utteranceId)
            override fun onDone(utteranceId: String?) { if (utteranceId != "navseq-2") listener.onDone(utteranceId) }
            @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) = listener.onError(utteranceId)
        })
        call("playParts", mapOf("parts" to listOf(mapOf("text" to "in 200 m"))))
        // The pinned voice with interrupt true cuts "in 200 m" off before any done event for it.
        call("speak", mapOf("text" to "Speed camera", "voice" to "en-us-x-one", "interrupt" to true))
        assertEquals("Speed camera", tts.lastSpokenText)
        ShadowLooper.idleMainLooper()
        call("playParts", mapOf("parts" to listOf(mapOf("text" to "then left"))))
        // If the cut-off sequence still counted as playing, "then left" would not be the last text
        // spoken.
        assertEquals("then left", tts.lastSpokenText)
    }

    @Test
    fun recentDestinationsAreRecordedReadRemovedAndCleared() {
        val dart = start().dart
        // Every call adds version 1 to its arguments; the reply is reduced to its destinations'
        // place ids, and a null reply stays null.
        fun call(method: String, vararg args: Pair<String, Any>) =
            (dart.invokeMethod(RECENTS, method, mapOf("version" to 1, *args)) as Map<*, *>?)
                ?.let { (it["destinations"] as List<*>).map { row -> (row as Map<*, *>)["placeId"] } }
        fun place(id: String, label: String, lat: Double) = mapOf("placeId" to id, "label" to label, "lat" to lat, "lng" to 46.6753)

        call("record", "idempotencyKey" to "k1", "destination" to place("p1", "Home", 24.71))
        call("record", "idempotencyKey" to "k2", "destination" to place("p2", "Office", 24.81))
        // Newest first.
        assertEquals(listOf("p2", "p1"), call("read"))
        // remove and clear answer with the list as it stands after the change.
        assertEquals(listOf("p1"), call("remove", "placeId" to "p2"))
        assertEquals(emptyList<Any>(), call("clear"))
        assertEquals(emptyList<Any>(), call("read"))
    }

    @Test
    fun malformedCallsAreAnsweredWithTheirErrorCodes() {
        val dart = start().dart
        // The code is null when a call succeeds, so an unexpected success fails as a null
        // mismatch.
        fun code(channel: String, method: String, args: Any?) = dart.call(channel, method, args).exception?.code
        val home = mapOf("placeId" to "p1", "label" to "Home")
        fun record(destination: Any, vararg extra: Pair<String, Any>) =
            code(RECENTS, "record", mapOf("version" to 1, "idempotencyKey" to "k1", "destination" to destination, *extra))

        // Each case is rejected: an unknown key, a label with a leading space, lat without lng,
        // latitude 91, NaN latitude, version 2, an unknown key on read, and remove without
        // placeId.
        listOf(
            record(home, "extra" to true),
            record(home + ("label" to " Home")),
            record(home + ("lat" to 24.7)),
            record(home + mapOf("lat" to 91.0, "lng" to 46.6)),
            record(home + mapOf("lat" to Double.NaN, "lng" to 46.6)),
            code(RECENTS, "record", mapOf("version" to 2, "idempotencyKey" to "k1", "destination" to home)),
            code(RECENTS, "read", mapOf("version" to 1, "all" to true)),
            code(RECENTS, "remove", mapOf("version" to 1)),
        ).forEach { assertEquals("malformed_recent_destination", it) }
        // speak without text and a muted value given as a string are both rejected with code
        // "args".
        assertEquals("args", code(NAV_VOICE, "speak", mapOf("language" to "en")))
        assertEquals("args", code(NAV_VOICE, "setMuted", mapOf("muted" to "no")))
        // An unknown method answers notImplemented rather than an error.
        assertTrue(dart.call(NETWORK_PATH, "isMetered").isNotImplemented)
    }

    private companion object {
        const val NETWORK_PATH = "liveev/network_path"
        const val OPERATOR_APP = "liveev/operator_app"
        const val SCREEN_AWAKE = "app.liveev.mobile/navigation_screen_awake"
        const val NAV_VOICE = "liveev/nav_voice"
        const val RECENTS = "liveev/recent_destinations"
    }
}
