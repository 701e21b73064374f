package com.velvenix.liveev.car

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import androidx.car.app.OnDoneCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C12: on a debuggable build the host's auto drive arms the test drive and Settings shows the rig rows. */
@RunWith(RobolectricTestRunner::class)
class CarTestDriveJobTest {
    private val done = object : OnDoneCallback {}

    @Test
    fun autoDriveAnnouncesTheTestDriveAndTheRigRowsFireNavigationIntents() {
        val rig = CarSessionRig()
        rig.app.applicationInfo.flags = rig.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        rig.start()

        // The host turns on auto drive: Dart hears of the test drive.
        rig.navigation.onAutoDriveEnabled()
        rig.idle()
        assertEquals(listOf(mapOf("active" to true)), rig.sent(CarAndroidAutoWire.TRIP_CHANNEL, "testDrive"))

        rig.tap("Settings")
        assertEquals(
            "ListTemplate title=Settings rows=[Voice guidance, Map appearance, Test drive detour, " +
                "Test navigation intent, Delayed navigation intent, Delayed navigation query]",
            rig.shown(),
        )
        toggle(rig, "Test drive detour", true)
        assertEquals(true, row(rig, "Test drive detour").toggle!!.isChecked)

        // The navigation intent row asks the host to start this app with the rig's geo: URI.
        rig.tapRow("Test navigation intent")
        val self = rig.carContext.startCarAppIntents.single()
        assertEquals(CarNavigationIntent.ACTION_NAVIGATE, self.action)
        assertEquals(CarNavigationIntent.RIG_URI, self.dataString)
        assertEquals(ComponentName(rig.app, LiveEvCarAppService::class.java), self.component)

        // The delayed query fires 20 s after it is armed, then shows as disarmed.
        toggle(rig, "Delayed navigation query", true)
        rig.idle(CarRigNavIntent.DELAY_MS)
        assertEquals(CarNavigationIntent.RIG_QUERY_URI, rig.carContext.startCarAppIntents.last().dataString)
        rig.screens.top.invalidate()
        assertEquals(false, row(rig, "Delayed navigation query").toggle!!.isChecked)
    }

    private fun row(rig: CarSessionRig, title: String) =
        CarSessionRig.rows(rig.template).first { it.title.toString() == title }

    private fun toggle(rig: CarSessionRig, title: String, on: Boolean) {
        row(rig, title).toggle!!.onCheckedChangeDelegate.sendCheckedChange(on, done)
        rig.idle()
    }
}
