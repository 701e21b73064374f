/*
 * Checks the early diagnostics queue kept in early_diagnostics/pending under filesDir. The report
 * queued at app start must be sent and removed. A crash report that the endpoint answers with 503
 * must be kept for a later start.
 */
package com.velvenix.liveev

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CarEarlyDiagnosticsTest {

    @Test
    fun queuedReportsGoToTheEndpointAndStayPendingOnAServerError() {
        val pending = File(RuntimeEnvironment.getApplication().filesDir, "early_diagnostics/pending")
        val endpoint = TestLiveEvApplication.endpoint
        // The app's start queued its first-launch report and sends it on its own thread.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds for the pending folder to empty, since sending runs off the
        // test thread.
        while (pending.listFiles().orEmpty().isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(emptyList<File>(), pending.listFiles().orEmpty().toList())
        val delivered = endpoint.reports.map { JSONObject(it.body) }
        assertTrue(delivered.any { it.getString("kind") == "first_launch" })
        assertEquals("android_headunit", endpoint.reports.first().headers["x-liveev-platform"])

        // A crash report answered with 503 stays in pending/ for the next start.
        endpoint.status = 503
        // The assertions right after this call expect the crash file to exist already, exactly one
        // file with kind crash, and no new entry in the endpoint's reports.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val kept = pending.listFiles().orEmpty().single()
        assertEquals("crash", JSONObject(kept.readText()).getString("kind"))
        assertTrue(TestLiveEvApplication.crashes.single() is IllegalStateException)
        assertEquals(delivered.size, endpoint.reports.size)
    }
}
