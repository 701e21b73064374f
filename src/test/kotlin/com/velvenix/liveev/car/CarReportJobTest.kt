package com.velvenix.liveev.car

import androidx.car.app.OnDoneCallback
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.navigation.model.MapWithContentTemplate
import com.velvenix.liveev.car.screens.CarBrowseScreen
import com.velvenix.liveev.car.screens.CarReportScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C9: the engine's report menu on browse; a tapped tile goes to Dart's reportFromCar; the result toast. */
@RunWith(RobolectricTestRunner::class)
class CarReportJobTest {
    @Test
    fun aTappedReportGoesToDartAndTheResultIsToasted() {
        val rig = CarSessionRig()
        rig.carplay["reportFromCar"] = { mapOf("status" to "sent") }
        rig.start()
        rig.fromDart(
            "setCarReportMenu",
            mapOf(
                "available" to true,
                "title" to "Report on the road",
                "items" to listOf(
                    mapOf("family" to "police", "subtype" to "visible", "title" to "Police"),
                    mapOf("family" to "hazard", "subtype" to "object", "title" to "Object on road"),
                ),
            ),
        )

        rig.tap("Report")
        assertTrue(rig.top is CarReportScreen)
        val grid = (rig.template as MapWithContentTemplate).contentTemplate as GridTemplate
        assertEquals("Report on the road", grid.header!!.title.toString())
        val tile = grid.singleList!!.items.filterIsInstance<GridItem>().first { it.title.toString() == "Object on road" }
        tile.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        rig.idle()

        val sent = rig.sent("reportFromCar").single()
        assertEquals(listOf("hazard", "object", "android_auto_grid"), listOf(sent["family"], sent["subtype"], sent["surface"]))
        assertEquals(listOf("Report sent"), rig.toasts)
        assertTrue(rig.top is CarBrowseScreen)
    }
}
