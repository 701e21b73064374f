/*
 * Checks how NavCarMirrorHub relays phone map calls to a car sink on a hand-driven clock.
 * ManualMainThread queues posted work with due times and runs it only when advanceTo reaches them.
 * The hub reads the same nowMs as its time source. PhoneSurface is an inert phone surface whose
 * only changing state is hubPrimary. CarSink records every mirrored call, role change and armed
 * camera generation, so the test can assert on them.
 */
package com.velvenix.liveev.navmap

import com.velvenix.liveev.trip.TripMainThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavCarMirrorHubTest {

    /** A main thread whose posted work runs when the test advances its clock. */
    private class ManualMainThread : TripMainThread {
        /**
         * The hub's clock lambda reads this same field, so queued due times and the hub's
         * timestamps share one timeline.
         */
        var nowMs = 1_000L
        private val queue = mutableListOf<Pair<Long, Runnable>>()
        override val isCurrent = true
        override fun post(work: Runnable) { queue += nowMs to work }
        override fun postDelayed(delayMillis: Long, work: Runnable) { queue += (nowMs + delayMillis) to work }
        fun advanceTo(targetMs: Long) {
            while (true) {
                // The queue is filtered again on every pass, so work posted by running work also
                // runs if due by targetMs. Ties run in posting order.
                val next = queue.filter { it.first <= targetMs }.minByOrNull { it.first } ?: break
                queue.remove(next)
                // maxOf keeps the clock from moving backwards if work is due earlier than the
                // current time.
                nowMs = maxOf(nowMs, next.first)
                next.second.run()
            }
            nowMs = targetMs
        }
    }

    private class PhoneSurface : NavCarMirrorSurface {
        override val creationArgsSnapshot: Map<String, Any?>? = null
        override var hubPrimary = false
        override val isReplicationSink = false
        override val isBrowseSurface = false
        override val isPlanSurface = false
        override fun installedMarkerIconPayloads(): Map<String, Any?> = emptyMap()
        override fun invokeFromCar(method: String, args: Any?, completion: ((Any?) -> Unit)?) {}
    }

    private class CarSink : NavCarMirrorSink {
        val applied = mutableListOf<Pair<String, Any?>>()
        val roles = mutableListOf<NavCarMirrorRole>()
        val armedGenerations = mutableListOf<Long>()
        override val userOwnsCamera = false
        /**
         * This is the car's admission floor. The test expects mirrored motion epochs to start at
         * this value.
         */
        override val greatestMotionEpochForServiceAdmission = 40
        /**
         * Records each generation the hub arms and accepts every takeover.
         */
        override fun armTakeoverSynchronously(cameraGeneration: Long, motionEpoch: Int?, overviewVehicle: Map<String, Any?>?): Boolean {
            armedGenerations += cameraGeneration
            return true
        }
        override fun applyMirrored(method: String, args: Any?, onResult: ((Any?) -> Unit)?) { applied += method to args }
        override fun onMirrorRoleChanged(role: NavCarMirrorRole) { roles += role }
        override fun beginSynchronousApply() {}
        override fun endSynchronousApply() {}
        override fun reassertAnchor() {}
    }

    @Test
    fun phoneGuidanceIsMirroredInHubGenerationsAndFlipsBackToBrowseOnAPoseGap() {
        val main = ManualMainThread()
        // The hub's clock reads main.nowMs, so advanceTo alone moves time, both for queued work
        // and for the pose-gap timing.
        val hub = NavCarMirrorHub(main) { main.nowMs.toDouble() }
        val car = CarSink()
        val phone = PhoneSurface()
        hub.connectCar(car)
        hub.registerPhoneNavigationSurface(phone)

        // The phone sends a route, guidance and a takeover clear with camera generation 7. The
        // assertions below show this leads the car into the nav role.
        hub.recordAndForward(phone, "setRoute", mapOf("coordinates" to doubleArrayOf(52.0, 13.0, 52.01, 13.0)))
        hub.recordAndForward(phone, "setCarPlayGuidance", mapOf("instruction" to "Head north"))
        hub.recordAndForward(phone, "clearOverviewRoutes", mapOf("guidanceTakeover" to true, "cameraGeneration" to 7L))
        // Advancing to the current time runs only the work posted with no delay.
        main.advanceTo(main.nowMs)
        // The phone's camera generation 7 becomes the hub's first, and the car takes the nav role.
        assertTrue(phone.hubPrimary)
        assertEquals(listOf(NavCarMirrorRole.PHONE_NAV), car.roles)
        assertEquals(listOf(1L), car.armedGenerations)

        // Two keyframes at phone epochs 3 and 5. The hub rewrites generation 7 to its own 1 and
        // maps the epochs to 40 and 42, keeping the gap of 2.
        hub.recordAndForward(phone, "keyframe", mapOf("cameraGeneration" to 7L, "motionEpoch" to 3, "lat" to 52.0, "lng" to 13.0))
        hub.recordAndForward(phone, "keyframe", mapOf("cameraGeneration" to 7L, "motionEpoch" to 5, "lat" to 52.0, "lng" to 13.0))
        // Only the keyframe calls the car received are kept, with their argument maps.
        val keyframes = car.applied.filter { it.first == "keyframe" }.map { it.second as Map<*, *> }
        assertEquals(listOf(1L, 1L), keyframes.map { it["cameraGeneration"] })
        // Motion epochs start above the car's admission floor of 40 and keep the phone's spacing.
        assertEquals(listOf(40, 42), keyframes.map { it["motionEpoch"] })

        // 18 s without a pose retires the overview: the car flips back to browse.
        main.advanceTo(main.nowMs + 18_000L)
        // With no pose for 18 s the car is still in PHONE_NAV. The flip to BROWSE has happened by
        // 20 s, which the next advance checks.
        assertEquals(listOf(NavCarMirrorRole.PHONE_NAV), car.roles)
        main.advanceTo(main.nowMs + 2_000L)
        assertEquals(listOf(NavCarMirrorRole.PHONE_NAV, NavCarMirrorRole.BROWSE), car.roles)
        assertFalse(hub.navMirrorActive)
    }
}
