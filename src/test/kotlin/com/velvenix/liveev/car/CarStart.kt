package com.velvenix.liveev.car

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start of the car side (not a test of the suite; run it with the README's command): the
 * Android Auto host, played by app-testing, binds LiveEvCarAppService and starts its session;
 * Dart's side of the headless engine opens the session; the start prints what the car shows.
 */
@RunWith(RobolectricTestRunner::class)
class CarStart {
    @Test
    fun start() {
        val rig = CarSessionRig().start()
        val engine = rig.dart
        println("car: service ${rig.service.javaClass.simpleName}, session ${rig.session.javaClass.simpleName}, state ${rig.session.lifecycle.currentState}")
        println("car: surface 800x480@160 -> map ${rig.mapView.javaClass.simpleName} camera ${rig.mapView.map.cameraPosition}")
        println("car: Dart channels ${listOf(CarChannelHost.CHANNEL, CarAndroidAutoWire.TRIP_CHANNEL, CarAndroidAutoWire.LOCATION_CHANNEL).filter { engine.hasPlatformHandler(it) }}")
        println("car: nativeBootstrap -> ${rig.bootstrap}")
        println("car: calls into Dart ${engine.callsOn(CarChannelHost.CHANNEL).map { it.method }}")
        println("car: top screen ${rig.top.javaClass.simpleName}: ${rig.shown()}")
    }
}
