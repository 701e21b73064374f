/*
 * Checks the report flow on a started car session. Dart publishes a report menu, tapping Report
 * opens a grid of its items in order, and tapping an item calls reportFromCar in Dart. Dart's
 * status sent reply becomes the Report sent toast, and the browse screen comes back.
 */
package com.velvenix.liveev.car

import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.navigation.model.MapWithContentTemplate
import com.velvenix.liveev.car.screens.CarBrowseScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C9: the reports grid, reportFromCar and its toast. */
@RunWith(RobolectricTestRunner::class)
class CarReportTest {
    @Test
    fun theReportGridSendsTheTappedReportToDartAndToastsTheResult() {
        val rig = CarSessionRig().start()
        // Set before the tap so that Dart's reply to reportFromCar is status sent.
        rig.carplay["reportFromCar"] = { mapOf("status" to "sent") }
        rig.fromDart(
            "setCarReportMenu",
            mapOf(
                "available" to true, "title" to "Report",
                "items" to listOf(
                    mapOf("family" to "police", "subtype" to "visible", "title" to "Police"),
                    mapOf("family" to "hazard", "subtype" to "object", "title" to "Hazard"),
                ),
            ),
        )
        rig.tap("Report")
        val grid = (rig.template as MapWithContentTemplate).contentTemplate as GridTemplate
        assertEquals(listOf("Police", "Hazard"), grid.singleList!!.items.map { (it as GridItem).title.toString() })
        (grid.singleList!!.items[1] as GridItem).onClickDelegate!!.sendClick(CarSessionRig.done)
        rig.idle()

        val report = rig.sent("reportFromCar").single()
        assertEquals(listOf("hazard", "object", "android_auto_grid"), listOf(report["family"], report["subtype"], report["surface"]))
        assertEquals("Report sent", rig.toasts.last())
        assertTrue(rig.top is CarBrowseScreen)
    }
}
