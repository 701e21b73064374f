/*
 * Checks how TripLocationService starts and stops. start and stop are requests sent through the
 * context. The test finds the recorded start intent and builds the service from it, running
 * onCreate and onStartCommand, after which the service is in the foreground on notification id
 * 4117. The static running flag follows the service's life: it is true once started and false
 * after onDestroy. A stop sent before the service reaches the foreground waits, and the service
 * then stops itself.
 */
package com.velvenix.liveev.trip

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripLocationServiceTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun theTripRunsInTheForegroundOnTheNavigationNotificationId() {
        TripLocationService.start(app, "guidance")
        val started = shadowOf(app).nextStartedService
        assertEquals(TripLocationService::class.java.name, started.component?.className)
        // onStartCommand is run with flags 0 and start id 1, as a first start would be.
        val controller = Robolectric.buildService(TripLocationService::class.java, started).create().startCommand(0, 1)

        assertEquals(4117, shadowOf(controller.get()).lastForegroundNotificationId)
        assertTrue(TripLocationService.running)
        TripLocationService.stop(app, "terminal")
        assertEquals(TripLocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Only destroy clears running; the stop request alone isn't enough.
        controller.destroy()
        assertFalse(TripLocationService.running)
    }

    @Test
    fun aStopRacingItsStartWaitsUntilTheServiceIsInTheForeground() {
        TripLocationService.start(app, "handover")
        TripLocationService.stop(app, "close")
        // A stop that races its start sends no stopService while the service is not yet in the
        // foreground.
        assertNull(shadowOf(app).nextStoppedService)

        val controller = Robolectric.buildService(TripLocationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(4117, service.lastForegroundNotificationId)
        // After entering the foreground, the service honours the pending stop by stopping itself.
        assertTrue(service.isStoppedBySelf)
        controller.destroy()
    }
}
