package com.velvenix.liveev.car

import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.Shadows.shadowOf

/** C11: Dart's location calls on liveev/android_auto_location, answered from the car's fixes. */
@RunWith(RobolectricTestRunner::class)
class CarLocationBridgeJobTest {
    private val channel = CarAndroidAutoWire.LOCATION_CHANNEL

    @Test
    fun dartGetsStatusFixesAndTheStreamWhileSubscribed() {
        // A fix sets the car map animating without end; frames then come only as the test moves
        // the clock (see [frame]).
        ShadowChoreographer.setPaused(true)
        val rig = CarSessionRig().start()
        val dart = rig.dart
        assertEquals(mapOf("enabled" to true, "permission" to "whileInUse"), dart.invokeMethod(channel, "serviceStatus"))

        // current waits for the next fix; lastKnown then gives the same one.
        val current = dart.call(channel, "current")
        rig.idle()
        assertFalse(current.isReplied)
        rig.fix(30.05, 31.23, speed = 12f); rig.frame()
        val fix = current.getOrThrow() as Map<*, *>
        assertEquals(listOf(30.05, 31.23, 12.0), listOf(fix["lat"], fix["lng"], fix["speed"]))
        assertEquals(fix, dart.invokeMethod(channel, "lastKnown"))

        // Fixes are pushed only between startStream and stopStream.
        assertEquals(true, dart.invokeMethod(channel, "startStream"))
        rig.fix(30.06, 31.24); rig.frame()
        assertEquals(true, dart.invokeMethod(channel, "stopStream"))
        rig.fix(30.07, 31.25); rig.frame()
        assertEquals(listOf(30.06), dart.callsOn(channel).filter { it.method == "fix" }.map { (it.arguments as Map<*, *>)["lat"] })

        // Location switched off on the phone.
        shadowOf(rig.app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertEquals(false, (dart.invokeMethod(channel, "serviceStatus") as Map<*, *>)["enabled"])
    }
}

/** Moves the clock a second: past the frame that holds the main looper's messages, and past the
 *  location request's interval, so the next fix is delivered too. */
private fun CarSessionRig.frame() = idle(1_000)
