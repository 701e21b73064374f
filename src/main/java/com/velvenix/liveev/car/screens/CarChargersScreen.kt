/*
 * Shows nearby chargers as a list over the map, starting in a loading state until the current
 * visit is answered by a station feed result or by a timeout. On create the screen registers a
 * driver listener, asks the driver to refresh stations, and builds a CarChargersVisit from the
 * driver's in-flight request and whether rows already exist. Model changes and the posted timeout
 * update that visit and invalidate the screen. onGetTemplate then chooses between loading and
 * rows, which are ranked by distance from the last fix, capped by the host list limit, and passed
 * through CarVisitRows.
 */
package com.velvenix.liveev.car.screens

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.velvenix.liveev.R
import com.velvenix.liveev.car.CarBrowseApply
import com.velvenix.liveev.car.CarBrowseModel
import com.velvenix.liveev.car.CarChargersVisit
import com.velvenix.liveev.car.CarListRowContent
import com.velvenix.liveev.car.CarMapDriver
import com.velvenix.liveev.car.CarOperatorName
import com.velvenix.liveev.car.CarVisitRows
import com.velvenix.liveev.car.LiveEvCarSession

/**
 * Chargers list over the map. Shows loading until this visit is answered by the station feed,
 * or until a 5s timeout flips it to the no-data message.
 */
class CarChargersScreen(
    carContext: CarContext,
    private val session: LiveEvCarSession,
    private val openedAtMs: Long,
) : Screen(carContext) {

    /**
     * Ensures the time-to-first-template is logged only once per screen instance.
     */
    private var loggedFirstTemplate = false
    /**
     * Placeholder used until onCreate replaces it with a visit built from the driver's state.
     */
    private var visit = CarChargersVisit(null, false)
    /**
     * One instance lives for the whole screen, so whatever CarVisitRows keeps in it persists
     * across template rebuilds.
     */
    private val frozen = CarVisitRows()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper; it invalidates only when onTimeout reports a state change, which
     * avoids redundant rebuilds.
     */
    private val loadingTimeout = Runnable {
        if (visit.onTimeout()) {
            Log.i("LiveEVCar", "[aa] chargers loading timeout")
            invalidate()
        }
    }

    private val driverListener = object : CarMapDriver.Listener {
        override fun onBrowseModelChanged(result: CarBrowseApply) {
            val model = session.driver.model
            // The feed's requestSerial, or null when there is no feed, lets the visit decide
            // whether this model answers its request.
            visit.onModelChanged(model.feed?.requestSerial)
            invalidate()
        }

        override fun onFollowChanged(following: Boolean) = invalidate()
    }

    init {
        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    val driver = session.driver
                    driver.addListener(driverListener)
                    // The refresh is requested before the visit is built, so
                    // stationRequestInFlight and hasRows are read after that call.
                    driver.refreshStationsForList()
                    visit = CarChargersVisit(
                        driver.stationRequestInFlight,
                        driver.model.hasRows,
                    )
                    if (!visit.answered) {
                        // The timeout is posted only while unanswered and is removed in onDestroy,
                        // so it cannot fire after the screen is gone.
                        main.postDelayed(loadingTimeout, CarChargersVisit.LOADING_TIMEOUT_MS)
                    }
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    main.removeCallbacks(loadingTimeout)
                    session.driver.removeListener(driverListener)
                }
            },
        )
    }

    override fun onGetTemplate(): Template {
        if (!loggedFirstTemplate) {
            loggedFirstTemplate = true
            // openedAtMs must come from elapsedRealtime for this difference to be a valid
            // duration.
            val ms = SystemClock.elapsedRealtime() - openedAtMs
            Log.i("LiveEVCar", "[aa] dr1 action=chargers firstTemplateMs=$ms")
        }

        val s = session.strings
        val model = session.driver.model

        val list =
            ListTemplate.Builder()
                .setHeader(
                    Header.Builder()
                        .setTitle(s.text(R.string.car_browseChargers))
                        .setStartHeaderAction(Action.BACK)
                        .build(),
                )

        if (!visit.answered) {
            list.setLoading(true)
        } else {
            list.setSingleList(buildRows(model))
        }

        return MapWithContentTemplate.Builder()
            .setContentTemplate(list.build())
            .setMapController(CarMapActions.controller(carContext, session))
            .build()
    }

    private fun buildRows(model: CarBrowseModel): ItemList {
        val s = session.strings
        val fix = session.driver.lastFix
        val limit = listLimit()
        // With no fix, lat and lng are passed as null, and the distance and accuracy given to
        // listSummary below are null as well.
        val ranked = model.rankedRows(fix?.lat, fix?.lng, limit)
        val list = ItemList.Builder()
        // chargerRows combines the visit, the frozen state, the ranked rows and a station lookup
        // by id, and builds the title and text of each row with the lambda below.
        for ((row, content) in CarVisitRows.chargerRows(
            visit,
            frozen,
            ranked,
            { id -> session.driver.stationRow(id) },
        ) { row ->
            CarListRowContent(
                title =
                    CarOperatorName.title(row.id, row.name)
                        ?: s.text(R.string.car_stationGenericCharger),
                text =
                    s.listSummary(
                        row,
                        fix?.let { f -> CarBrowseModel.distanceMeters(f.lat, f.lng, row.lat, row.lng) },
                        fix?.accuracyMeters,
                    ),
            )
        }) {
            list.addItem(
                Row.Builder()
                    .setTitle(content.title)
                    .apply { content.text?.let { addText(it) } }
                    .setOnClickListener { session.openStationDetail(row.id) }
                    .build(),
            )
        }
        val feed = model.feed
        // When the list is empty, a timeout without an answer or a feed that is present but not
        // ready shows the unavailable message; otherwise it shows the no-chargers-nearby message.
        list.setNoItemsMessage(
            when {
                visit.timedOutWithoutAnswer -> s.text(R.string.car_stationFeedUnavailable)
                feed != null && !feed.ready -> s.text(R.string.car_stationFeedUnavailable)
                else -> s.text(R.string.car_browseNoChargersNearby)
            },
        )
        return list.build()
    }

    /**
     * If the constraint service call throws, the list is capped at 6 rows.
     */
    private fun listLimit(): Int =
        try {
            carContext.getCarService(ConstraintManager::class.java)
                .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)
        } catch (_: Exception) {
            6
        }

    companion object {
        private const val TAG = "LiveEVCar"
    }
}
