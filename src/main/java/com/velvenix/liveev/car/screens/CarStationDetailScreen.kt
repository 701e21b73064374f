/*
 * Shows one charging station's facts in a pane next to the car map, and points the map at that
 * station while the screen is alive. On create it registers a listener with the session's map
 * driver and asks for focus at the station's coordinates; on destroy it removes the listener and
 * releases that focus. Each template build rereads the station row, falls back to the last row
 * seen, and builds the facts and title through frozen.once. The Navigate action passes the current
 * row to the session, and the navigating flag marks that call so the focus release can tell the
 * two cases apart.
 */
package com.velvenix.liveev.car.screens

import android.os.SystemClock
import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Header
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.velvenix.liveev.R
import com.velvenix.liveev.car.CarBrowseApply
import com.velvenix.liveev.car.CarDetailFactKind
import com.velvenix.liveev.car.CarMapDriver
import com.velvenix.liveev.car.CarOperatorName
import com.velvenix.liveev.car.CarStationDetailFacts
import com.velvenix.liveev.car.CarStationRow
import com.velvenix.liveev.car.CarVisitRows
import com.velvenix.liveev.car.LiveEvCarSession

/**
 * Station facts: compact panel plus pinned map focus.
 */
class CarStationDetailScreen(
    carContext: CarContext,
    private val session: LiveEvCarSession,
    private val stationId: String,
    private val openedAtMs: Long,
) : Screen(carContext) {

    /**
     * Serial returned by driver.focus and later given to releaseFocus; it stays null when no row
     * was known at create, so nothing is released.
     */
    private var focusSerial: Int? = null
    /**
     * Makes the timing log below fire on the first onGetTemplate call only.
     */
    private var loggedFirstTemplate = false

    // True while handing off to navigation, so the map focus is kept on destroy.
    private var navigating = false
    private val frozen = CarVisitRows()
    /**
     * Read at construction so onCreate can request focus before the first template; if the driver
     * has no row yet, no focus is requested.
     */
    private var lastRow: CarStationRow? = session.driver.stationRow(stationId)

    /**
     * Any browse model or follow-state change from the driver rebuilds the template through
     * invalidate.
     */
    private val driverListener = object : CarMapDriver.Listener {
        override fun onBrowseModelChanged(result: CarBrowseApply) = invalidate()
        override fun onFollowChanged(following: Boolean) = invalidate()
    }

    init {
        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    session.driver.addListener(driverListener)
                    lastRow?.let { row ->
                        focusSerial = session.driver.focus(row.lat, row.lng)
                    }
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    session.driver.removeListener(driverListener)
                    // The second argument is false only while navigateToStation is running, so a
                    // destroy caused by that handoff keeps the map focus.
                    focusSerial?.let { session.driver.releaseFocus(it, !navigating) }
                }
            },
        )
    }

    override fun onGetTemplate(): Template {
        if (!loggedFirstTemplate) {
            loggedFirstTemplate = true
            // Time from openedAtMs to the first build, e.g. opened at 1000 ms and first built at
            // 1350 ms logs 350.
            Log.i(
                TAG,
                "[aa] dr1 action=detail firstTemplateMs=" + (SystemClock.elapsedRealtime() - openedAtMs),
            )
        }
        val strings = session.strings
        val driver = session.driver
        // A row the driver no longer returns is replaced by the last one shown; row is null only
        // if no row has been seen yet, and then the pane shows a loading state.
        val row = driver.stationRow(stationId) ?: lastRow
        lastRow = row
        val paneBuilder = Pane.Builder()
        if (row == null) {
            paneBuilder.setLoading(true)
        } else {
            // Availability counts as fresh only when the feed exists and its availabilityFresh
            // flag is true; a null feed counts as stale.
            val facts = frozen.once("facts") {
                CarStationDetailFacts.facts(
                    row,
                    driver.model.feed?.availabilityFresh == true,
                    driver.lastFix,
                    strings::power,
                    strings::distance,
                )
            }
            for (fact in facts) {
                paneBuilder.addRow(
                    Row.Builder()
                        .apply {
                            // A null fact value becomes empty text, except for NAME, which falls
                            // back to the generic charger label.
                            when (fact.kind) {
                                CarDetailFactKind.AVAILABILITY_FRESH ->
                                    setTitle(strings.text(R.string.car_stationDetailAvailable))
                                        .addText(fact.value.orEmpty())
                                CarDetailFactKind.AVAILABILITY_STALE ->
                                    setTitle(strings.text(R.string.car_stationDetailAvailabilityStale))
                                        .addText(fact.value.orEmpty())
                                CarDetailFactKind.MAX_POWER ->
                                    setTitle(strings.text(R.string.car_stationDetailMaxPower))
                                        .addText(fact.value.orEmpty())
                                CarDetailFactKind.DISTANCE ->
                                    setTitle(strings.text(R.string.car_stationDetailDistance))
                                        .addText(fact.value.orEmpty())
                                CarDetailFactKind.SOURCE_VERIFIED ->
                                    setTitle(strings.text(R.string.car_stationDetailSource))
                                        .addText(strings.text(R.string.car_stationDetailVerified))
                                CarDetailFactKind.NAME ->
                                    setTitle(fact.value ?: strings.text(R.string.car_stationGenericCharger))
                            }
                        }
                        .build(),
                )
            }
        }
        val title = if (row == null) {
            strings.text(R.string.car_stationGenericCharger)
        } else {
            // The generic label is used if CarOperatorName.title returns null and again if
            // frozen.once returns null.
            frozen.once("title") {
                CarOperatorName.title(row.id, row.name) ?: strings.text(R.string.car_stationGenericCharger)
            } ?: strings.text(R.string.car_stationGenericCharger)
        }
        val pane = PaneTemplate.Builder(paneBuilder.build())
            .setHeader(
                Header.Builder()
                    .setTitle(title)
                    .setStartHeaderAction(Action.BACK)
                    .build(),
            )
            .build()
        val mapWithContent = MapWithContentTemplate.Builder()
            .setContentTemplate(pane)
            .setMapController(CarMapActions.controller(carContext, session))
        // The Navigate strip needs a known row and pan mode allowing the content strip; otherwise
        // the map shows no action strip.
        if (row != null && session.panMode.contentStripVisible) {
            mapWithContent.setActionStrip(
                ActionStrip.Builder()
                    .addAction(
                        Action.Builder()
                            .setTitle(strings.text(R.string.car_stationDetailNavigate))
                            .setFlags(Action.FLAG_PRIMARY)
                            .setOnClickListener {
                                // The flag is set only for the length of the synchronous
                                // navigateToStation call, and finally clears it even when the call
                                // throws.
                                navigating = true
                                try {
                                    session.navigateToStation(row)
                                } finally {
                                    navigating = false
                                }
                            }
                            .build(),
                    )
                    .build(),
            )
        }
        return mapWithContent.build()
    }

    companion object {
        private const val TAG = "LiveEVCar"
    }
}
