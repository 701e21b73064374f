package com.velvenix.liveev.car

import android.content.Context
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.ListTemplate
import com.velvenix.liveev.car.screens.CarAppearanceScreen
import com.velvenix.liveev.car.screens.CarSettingsScreen
import com.velvenix.liveev.trip.SettingsSyncChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C8: Settings from browse; map appearance written to the phone; the voice toggle sent to Dart. */
@RunWith(RobolectricTestRunner::class)
class CarSettingsJobTest {
    private val done = object : OnDoneCallback {}

    @Test
    fun appearanceIsWrittenForThePhoneAndTheVoiceToggleReachesDart() {
        val rig = CarSessionRig()
        // The phone's stored voice setting: guidance on. Dart's setVoiceMuted stores the new one.
        val phonePrefs = rig.app.getSharedPreferences(SettingsSyncChannel.FILE, Context.MODE_PRIVATE)
        phonePrefs.edit().putBoolean(CarPhoneVoiceMute.PHONE_KEY, false).commit()
        rig.trip["setVoiceMuted"] = { args -> phonePrefs.edit().putBoolean(CarPhoneVoiceMute.PHONE_KEY, args["muted"] as Boolean).commit() }
        rig.start()
        rig.tap("Settings")
        assertTrue(rig.top is CarSettingsScreen)
        assertEquals(
            "ListTemplate title=Settings rows=[Voice guidance, Map appearance, About]",
            rig.shown(),
        )

        // Map appearance → Dark: the phone's Dart setting holds it, the picker closes, the row says so.
        rig.tapRow("Map appearance")
        assertTrue(rig.top is CarAppearanceScreen)
        val picker = rig.template as ListTemplate
        assertEquals(listOf("Follows phone", "Light", "Dark"), picker.singleList!!.items.map { (it as androidx.car.app.model.Row).title.toString() })
        picker.singleList!!.onSelectedDelegate!!.sendSelected(2, done)
        rig.idle()
        assertEquals("dark", phonePrefs.getString("flutter.settings.theme_mode:v1", null))
        assertTrue(rig.top is CarSettingsScreen)
        assertEquals("Dark", row(rig, "Map appearance").texts.single().toString())
        assertEquals(CarAppearance.DARK, rig.session.appearance.mode)

        // Voice guidance off: Dart is told to mute, and the toggle shows it.
        val voice = row(rig, "Voice guidance")
        assertTrue(voice.toggle!!.isChecked)
        voice.toggle!!.onCheckedChangeDelegate.sendCheckedChange(false, done)
        rig.idle()
        assertEquals(listOf(mapOf("muted" to true)), rig.sent(CarAndroidAutoWire.TRIP_CHANNEL, "setVoiceMuted"))
        assertEquals(false, row(rig, "Voice guidance").toggle!!.isChecked)
    }

    private fun row(rig: CarSessionRig, title: String) =
        CarSessionRig.rows(rig.template).first { it.title.toString() == title }
}
