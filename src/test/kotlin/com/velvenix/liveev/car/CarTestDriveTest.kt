package com.velvenix.liveev.car

import android.content.pm.ApplicationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C12: the host's auto drive and the rig rows of a debuggable build. */
@RunWith(RobolectricTestRunner::class)
class CarTestDriveTest {
    @Test
    fun onADebuggableBuildTheRigRowsActAndTheHostsAutoDriveDrivesTheTrip() {
        val rig = CarSessionRig()
        rig.app.applicationInfo.flags = rig.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        rig.start()

        // The rig rows: a detour for the test drive, a navigation intent at this app.
        rig.tap("Settings")
        val titles = CarSessionRig.rows(rig.template).map { it.title.toString() }
        assertEquals(listOf("Voice guidance", "Map appearance", "Test drive detour"), titles.take(3))
        CarSessionRig.rows(rig.template).single { it.title.toString() == "Test drive detour" }
            .toggle!!.onCheckedChangeDelegate.sendCheckedChange(true, CarSessionRig.done)
        rig.idle()
        assertTrue(rig.session.trip.testDriveDetourArmed)
        rig.tapRow("Test navigation intent")
        val intent = rig.carContext.startCarAppIntents.last()
        assertEquals("androidx.car.app.action.NAVIGATE", intent.action)
        assertEquals(LiveEvCarAppService::class.java.name, intent.component!!.className)
        rig.carContext.onBackPressedDispatcher.onBackPressed()

        // The host's auto drive: Dart hears of the test drive, and in guidance it moves the car
        // along the route with synthetic fixes.
        rig.navigation.navigationManagerCallback!!.onAutoDriveEnabled()
        rig.idle()
        assertEquals(true, rig.sent(CarAndroidAutoWire.TRIP_CHANNEL, "testDrive").single()["active"])
        rig.guideHome()
        rig.idle(5_000)
        val fix = rig.session.driver.lastFix!!
        assertTrue(fix.toString(), fix.lat > 24.70 && fix.lng > 46.67)
    }
}
