package com.velvenix.liveev.car

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** C2/C7: where the overlay and the road pill may draw on the car surface. */
class CarOverlayLayoutTest {
    @Test
    fun theOverlayAreaIsClippedToTheSurface() {
        // A stable area running past the surface is cut to it.
        assertEquals(
            CarRect(0, 40, 800, 480),
            CarOverlayLayout.area(CarRect(-20, 40, 900, 600), CarRect(0, 0, 800, 480), 800, 480),
        )
        // A stable area wholly off the surface leaves the visible one.
        assertEquals(
            CarRect(10, 0, 800, 480),
            CarOverlayLayout.area(CarRect(900, 0, 1000, 480), CarRect(10, 0, 900, 480), 800, 480),
        )
        // Nothing usable: the whole surface. No surface size: the first non-empty area, unclipped.
        assertEquals(CarRect(0, 0, 800, 480), CarOverlayLayout.area(null, CarRect(5, 5, 5, 100), 800, 480))
        assertEquals(
            CarRect(-20, 40, 900, 600),
            CarOverlayLayout.area(CarRect(0, 0, 0, 0), CarRect(-20, 40, 900, 600), 0, 0),
        )
    }

    @Test
    fun theRoadPillSitsUnderAnArrowInsideTheArea() {
        val area = CarRect(0, 0, 800, 480)
        val placed = CarRoadPillLayout.place(area, 1f, 100f, 20f, arrowCenterPx = CarPointF(400f, 200f))!!
        assertEquals(400f, (placed.frame.left + placed.frame.right) / 2f, 0.01f)
        assertTrue(placed.frame.top > 200f)
        // The right edge is outside the area, as is an empty area.
        assertNull(CarRoadPillLayout.place(area, 1f, 100f, 20f, arrowCenterPx = CarPointF(800f, 200f)))
        assertNull(CarRoadPillLayout.place(CarRect(0, 0, 0, 480), 1f, 100f, 20f))
    }
}
