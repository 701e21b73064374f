package com.velvenix.liveev.car

import android.Manifest
import com.velvenix.liveev.car.screens.CarBrowseScreen
import com.velvenix.liveev.car.screens.CarMessageScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** C1: the session as the Android Auto host starts it, with Dart's side of its headless engine. */
@RunWith(RobolectricTestRunner::class)
class CarSessionStartTest {
    @Test
    fun startsTheEngineOpensTheSessionAndShowsBrowseOnceLocationIsAllowed() {
        val rig = CarSessionRig().start(grantLocation = false)

        // Dart's handshake opened the session: openSession, then the recovery, for this scene.
        val open = rig.sent("openSession").single()
        assertEquals(open["sceneSessionId"], rig.sent("recoverActiveTrip").single()["sceneSessionId"])
        assertEquals(true, rig.bootstrap["ready"])
        assertEquals(CarFlutterEngineHost.ENTRYPOINT, rig.headlessEntrypoint)
        listOf(CarChannelHost.CHANNEL, CarAndroidAutoWire.TRIP_CHANNEL, CarAndroidAutoWire.LOCATION_CHANNEL)
            .forEach { assertTrue(it, rig.dart.hasPlatformHandler(it)) }

        // Without location the permission message is on top of browse; Allow asks the phone.
        assertTrue(rig.top is CarMessageScreen)
        assertTrue(rig.shown(), rig.shown().startsWith("MessageTemplate"))
        rig.tap("Allow")
        val request = rig.carContext.lastPermissionRequestInfo!!
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.permissionsRequested)
        shadowOf(rig.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        request.listener.onRequestPermissionsResult(listOf(Manifest.permission.ACCESS_FINE_LOCATION), emptyList())
        rig.idle()

        assertTrue(rig.top is CarBrowseScreen)
        assertEquals(
            "NavigationTemplate actions=[Where to?, Chargers, Settings, PAN, car_ic_zoom_in, car_ic_zoom_out]",
            rig.shown(),
        )
    }
}
