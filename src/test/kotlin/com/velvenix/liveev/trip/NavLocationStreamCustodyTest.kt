/*
 * Checks how custody of the location stream passes between two engines. The UI engine, registered
 * with true, holds a browse lease; the headless engine, registered with false, waits for that
 * lease to end and then acquires guidance with the handoff token the release produced. A wait that
 * sees no release is answered after 5 s of main-looper time with reason "timeout". Once guidance
 * holds custody, browse can't be acquired.
 */
package com.velvenix.liveev.trip

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NavLocationStreamCustodyTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun guidanceTakesCustodyOnceBrowseIsReleasedOrTheHandoffTimesOut() {
        // As LiveEvTripHost: the phone's UI engine and the car's headless engine.
        val custody = NavLocationStreamCustody(AndroidTripMainThread)
        val ui = FlutterEngine(context)
        val headless = FlutterEngine(context)
        custody.register(ui.dartExecutor.binaryMessenger, "engine-ui-1", true)
        custody.register(headless.dartExecutor.binaryMessenger, "engine-headless-1", false)
        val channel = NavLocationStreamCustody.CHANNEL
        // The reply carries the leaseToken that releaseBrowse must later present.
        val browse = ui.dartExecutor.dart.invokeMethod(channel, "acquireBrowse") as Map<*, *>
        assertEquals(true, browse["acquired"])

        // The phone's browse lease holds the hand-off until it times out after 5 s.
        val timedOut = headless.dartExecutor.dart.call(channel, "awaitBrowseRelease")
        // The wait stays unanswered until looper time passes; nothing replies to it at once.
        assertFalse(timedOut.isReplied)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(mapOf("released" to false, "reason" to "timeout"), timedOut.getOrThrow())

        val handoff = headless.dartExecutor.dart.call(channel, "awaitBrowseRelease")
        // Releasing with the matching lease token answers the pending wait, which was made after
        // the timed-out one.
        assertEquals(true, ui.dartExecutor.dart.invokeMethod(channel, "releaseBrowse", mapOf("leaseToken" to browse["leaseToken"])))
        val released = handoff.getOrThrow() as Map<*, *>
        assertEquals(true, released["released"])
        val guidance = headless.dartExecutor.dart.invokeMethod(
            channel, "acquireGuidance", mapOf("handoffToken" to released["handoffToken"]),
        ) as Map<*, *>
        assertEquals(true, guidance["acquired"])
        // While guidance holds custody, browse is refused with reason "guidance".
        assertEquals(mapOf("acquired" to false, "reason" to "guidance"), ui.dartExecutor.dart.invokeMethod(channel, "acquireBrowse"))
    }
}
