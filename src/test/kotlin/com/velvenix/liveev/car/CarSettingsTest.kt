package com.velvenix.liveev.car

import android.content.Context
import androidx.car.app.model.ListTemplate
import com.velvenix.liveev.car.screens.CarSettingsScreen
import com.velvenix.liveev.trip.SettingsSyncChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * C8: settings, appearance and voice. (The settings sync keeps the first Application it is
 * given for the process, so this class has the JVM to itself.)
 */
@RunWith(RobolectricTestRunner::class)
class CarSettingsTest {
    @Test
    fun settingsToggleVoiceThroughDartAndAppearanceDarkensTheMap() {
        val rig = CarSessionRig().start()
        rig.tap("Settings")
        assertTrue(rig.top is CarSettingsScreen)
        val voice = { CarSessionRig.rows(rig.template).single { it.title.toString() == "Voice guidance" }.toggle!! }
        val wasOn = voice().isChecked
        voice().onCheckedChangeDelegate.sendCheckedChange(!wasOn, CarSessionRig.done)
        rig.idle()
        assertEquals(!wasOn, voice().isChecked)
        assertEquals(wasOn, rig.sent(CarAndroidAutoWire.TRIP_CHANNEL, "setVoiceMuted").last()["muted"])

        // Map appearance: Dark is written where the phone keeps it, and the car map turns dark.
        rig.tapRow("Map appearance")
        (rig.template as ListTemplate).singleList!!.onSelectedDelegate!!.sendSelected(2, CarSessionRig.done)
        rig.idle()
        assertTrue(rig.top is CarSettingsScreen)
        val prefs = rig.app.getSharedPreferences(SettingsSyncChannel.FILE, Context.MODE_PRIVATE)
        assertEquals("dark", prefs.getString(SettingsSyncChannel.THEME_MODE_KEY, null))
        val row = CarSessionRig.rows(rig.template).single { it.title.toString() == "Map appearance" }
        assertEquals("Dark", row.texts.single().toString())
        assertTrue(rig.session.driver.dark)
        assertTrue(rig.mapView.map.style!!.uri, rig.mapView.map.style!!.uri!!.contains("dark"))
    }
}
