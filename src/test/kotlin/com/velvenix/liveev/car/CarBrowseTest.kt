/*
 * Drives the car UI through CarSessionRig. Each test starts a session, gives a location fix,
 * answers Dart's station requests, then taps, pans or types. It checks the camera, the template
 * and screen shown, and the messages sent to Dart. The start's own station request is answered
 * empty first, so the station reaches only the request a test is checking. Trip planning is seen
 * through the recorded planTrip messages.
 */
package com.velvenix.liveev.car

import androidx.car.app.model.SearchTemplate
import androidx.car.app.navigation.model.NavigationTemplate
import com.velvenix.liveev.car.screens.CarStationDetailScreen
import com.velvenix.liveev.navmap.NavMapLibreViewLayers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner

/** C2–C5: the browse map, where to, search, chargers and station detail. */
@RunWith(RobolectricTestRunner::class)
class CarBrowseTest {
    /**
     * Close to the fix every test uses, so it falls inside the browse viewport.
     */
    private val volt = mapOf(
        "id" to "st-1", "name" to "Volt Hub", "lat" to 24.7010, "lng" to 46.6710,
        "available" to 2, "total" to 4, "kw" to 150.0,
    )

    @Test
    fun browseMapFollowsTheCarShowsStationsAndAnswersPanZoomRecenterAndTap() {
        val rig = CarSessionRig().start()
        rig.fix(24.70, 46.67)
        val camera = rig.mapView.map.cameraPosition
        // The camera follows the fix, within 0.01 degrees.
        assertEquals(24.70, camera.target!!.latitude, 0.01)
        assertEquals(46.67, camera.target!!.longitude, 0.01)

        // Stations for the viewport come from Dart and land on the map: the start's request is
        // answered first, then the one for the car's viewport.
        rig.stations()
        rig.stations(volt)
        val request = rig.sent("carPlayViewportStations").last()
        // The fix's latitude must lie between the newest request's south and north bounds.
        assertTrue(request.toString(), request["south"] as Double <= 24.70 && 24.70 <= request["north"] as Double)
        val markers = rig.mapView.map.style!!.getSourceAs<GeoJsonSource>(NavMapLibreViewLayers.MARKERS_SOURCE)!!
        // The station's id in the markers source's GeoJSON shows it reached the map.
        assertTrue(markers.geoJson, markers.geoJson!!.contains("st-1"))

        // Zoom in from the map strip.
        val zoom = rig.mapView.map.cameraPosition.zoom
        rig.tap("car_ic_zoom_in")
        // One tap adds exactly one zoom level.
        assertEquals(zoom + 1, rig.mapView.map.cameraPosition.zoom, 0.01)

        // Pan mode, a drag through the host's surface callback: the map follows the finger, the car
        // is no longer followed, Recenter is offered and the stations of the new area are asked for.
        (rig.template as NavigationTemplate).panModeDelegate!!.sendPanModeChanged(true, CarSessionRig.done)
        val surface = rig.appManager.surfaceCallback!!
        // Counted before the drag, so a request caused by the drag can be told apart.
        val requests = rig.sent("carPlayViewportStations").size
        // A negative x scroll moves the camera west. The target ends west of the fix, and the new
        // viewport's east edge lies west of the first one's.
        surface.onScroll(-300f, 0f)
        rig.idle(1000)
        assertTrue(rig.mapView.map.cameraPosition.target!!.longitude < 46.67 - 0.001)
        assertTrue(rig.sent("carPlayViewportStations").size > requests)
        assertTrue((rig.sent("carPlayViewportStations").last()["east"] as Double) < (request["east"] as Double))
        assertTrue(rig.shown(), "car_ic_recenter" in rig.shown())
        // A pinch about a focus zooms in.
        val panned = rig.mapView.map.cameraPosition.zoom
        // A scale factor of 2 about a point is expected to raise zoom by more than half a level.
        surface.onScale(400f, 240f, 2f)
        rig.idle(500)
        assertTrue(rig.mapView.map.cameraPosition.zoom > panned + 0.5)
        // Recenter goes back to following the car, and its own button disappears.
        rig.tap("car_ic_recenter")
        assertTrue(rig.shown(), "car_ic_recenter" !in rig.shown())

        // A tap on the station's marker opens its detail.
        rig.stations(volt)
        val marker = rig.mapView.map.projection.toScreenLocation(LatLng(24.7010, 46.6710))
        surface.onClick(marker.x, marker.y)
        rig.idle()
        assertTrue(rig.top is CarStationDetailScreen)
        assertTrue(rig.shown(), "Volt Hub" in rig.shown())
    }

    /** Dart's phone-side recents, recorded on the headless engine's recents channel. */
    private fun recordRecent(rig: CarSessionRig, placeId: String, label: String, lat: Double, lng: Double) {
        // Uses version 1 and a key built from the place id, so each place gets its own key.
        rig.dart.invokeMethod(
            CarPhoneRecents.CHANNEL,
            "record",
            mapOf(
                "version" to 1,
                "idempotencyKey" to "k-$placeId",
                "destination" to mapOf("placeId" to placeId, "label" to label, "lat" to lat, "lng" to lng),
            ),
        )
    }

    @Test
    fun whereToListsRecentsAndNearbyChargersAndAPickPlansTheTrip() {
        val rig = CarSessionRig().start()
        recordRecent(rig, "place-home", "Home", 24.80, 46.70)
        rig.fix(24.70, 46.67)
        rig.stations()
        rig.tap("Where to?")
        // Where to? asks for stations itself, and that request is answered after the tap.
        rig.stations(volt)
        // Recents come before chargers.
        assertEquals(listOf("Home", "Volt Hub"), CarSessionRig.rows(rig.template).map { it.title.toString() })

        rig.tapRow("Home")
        val plan = rig.sent("planTrip").single()
        assertEquals("place-home", (plan["destination"] as Map<*, *>)["placeId"])
        // The plan's origin is the last fix.
        assertEquals(24.70, (plan["origin"] as Map<*, *>)["lat"])
    }

    @Test
    fun searchWaitsForTwoCharactersRetriesAFailureAndPlansThePick() {
        val rig = CarSessionRig().start()
        rig.fix(24.70, 46.67)
        var fail = true
        // Answers a network error while fail is set, then one result through CarSessionRig.ok.
        rig.carplay["searchDestinations"] = { args ->
            if (fail) mapOf("ok" to false, "error" to mapOf("code" to "network"))
            else CarSessionRig.ok(
                args,
                "results" to listOf(
                    mapOf("placeId" to "place-cafe", "primary" to "Cafe Nero", "secondary" to "King Fahd Rd", "lat" to 24.72, "lng" to 46.68),
                ),
            )
        }
        rig.tap("Where to?")
        rig.tap("Search")
        // Each text change goes through the search delegate, then the clock moves past the
        // debounce so any query goes out.
        val search = { text: String ->
            (rig.template as SearchTemplate).searchCallbackDelegate.sendSearchTextChanged(text, CarSessionRig.done)
            rig.idle(CarSearchModel.DEBOUNCE_MS)
        }

        search("c")
        assertTrue(rig.sent("searchDestinations").isEmpty())
        assertTrue(rig.shown(), "empty=Type at least 2 characters" in rig.shown())

        search("cafe")
        assertEquals("cafe", rig.sent("searchDestinations").single()["query"])
        assertEquals(24.70, rig.sent("searchDestinations").single()["lat"])
        fail = false
        // The failure shows as a row; tapping it sends the query again, which now succeeds.
        rig.tapRow("Search is unavailable")
        assertEquals(2, rig.sent("searchDestinations").size)
        rig.tapRow("Cafe Nero")
        assertEquals("place-cafe", (rig.sent("planTrip").single()["destination"] as Map<*, *>)["placeId"])
    }

    @Test
    fun chargersListOpensTheStationDetailWhoseNavigatePlansToTheStation() {
        val rig = CarSessionRig().start()
        rig.fix(24.70, 46.67)
        rig.stations()
        rig.tap("Chargers")
        // Until stations arrive the list shows loading.
        assertTrue(rig.shown(), "loading" in rig.shown())
        rig.stations(volt)
        rig.tapRow("Volt Hub")

        assertTrue(rig.top is CarStationDetailScreen)
        val detail = rig.shown()
        assertTrue(detail, "title=Volt Hub" in detail && "Max power" in detail && "Distance" in detail)
        // The map is focused on the station.
        assertEquals(24.7010, rig.mapView.map.cameraPosition.target!!.latitude, 0.005)

        rig.tap("Navigate")
        val destination = rig.sent("planTrip").single()["destination"] as Map<*, *>
        // A station pick uses a place id built from the station's coordinates, not the station's
        // own id.
        assertEquals(CarTripWire.stationPlaceId(24.7010, 46.6710), destination["placeId"])
        assertEquals("Volt Hub", destination["label"])
    }
}
