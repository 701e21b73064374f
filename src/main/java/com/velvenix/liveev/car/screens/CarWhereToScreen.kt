/*
 * Builds the car "where to" screen: a map with a list of recent places and nearby chargers, where
 * tapping a row hands a destination to the session's trip. On create it subscribes to the
 * session's driver, asks for fresh stations, seeds a CarChargersVisit from the in-flight request
 * and existing rows, and arms a loading timeout. Driver callbacks and the timeout update the visit
 * and call invalidate, which makes the host call onGetTemplate again to rebuild the whole
 * template. The lifecycle callbacks, the listener and the Handler runnable are meant to run only
 * on the main thread.
 */
package com.velvenix.liveev.car.screens

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SectionedItemList
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.velvenix.liveev.R
import com.velvenix.liveev.car.CarBrowseApply
import com.velvenix.liveev.car.CarBrowseModel
import com.velvenix.liveev.car.CarChargersVisit
import com.velvenix.liveev.car.CarDestination
import com.velvenix.liveev.car.CarListRowContent
import com.velvenix.liveev.car.CarLog
import com.velvenix.liveev.car.CarMapDriver
import com.velvenix.liveev.car.CarOperatorName
import com.velvenix.liveev.car.CarTripWire
import com.velvenix.liveev.car.CarVisitRows
import com.velvenix.liveev.car.CarWhereToBudget
import com.velvenix.liveev.car.LiveEvCarSession

/** Where-to browse: MapWithContent → ListTemplate of recents and nearby chargers. */
class CarWhereToScreen(carContext: CarContext, private val session: LiveEvCarSession, private val openedAtMs: Long) : Screen(carContext) {

    // Recents are read once, synchronously.
    private val recents = session.recents.read()

    // The visit state: drained rows are frozen per visit, and a local timeout guarantees a
    // terminal state even when nothing is delivered. All confined to the main thread
    // (lifecycle callbacks + postDelayed).
    private var visit = CarChargersVisit(null, false)
    private val frozen = CarVisitRows()
    private var loggedFirstTemplate = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Invalidates only when onTimeout reports a change, so a timeout that has no effect on the
     * visit does not trigger a rebuild.
     */
    private val loadingTimeout = Runnable {
        if (visit.onTimeout()) {
            CarLog.i("[aa] whereTo loading timeout")
            invalidate()
        }
    }

    private val driverListener = object : CarMapDriver.Listener {
        override fun onBrowseModelChanged(result: CarBrowseApply) {
            // Passes the current feed's request serial, or null when there is no feed, so the
            // visit can match the update against the request it is awaiting.
            visit.onModelChanged(session.driver.model.feed?.requestSerial)
            invalidate()
        }

        // Follow changes alter nothing in the list, but the map content is rebuilt anyway.
        override fun onFollowChanged(following: Boolean) = invalidate()
    }

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                val driver = session.driver
                driver.addListener(driverListener)
                // A fresh visit: make sure fresh chargers are on their way.
                driver.refreshStationsForList()
                // Seed from the live in-flight signal and the rows already present.
                visit = CarChargersVisit(
                    awaitSerial = driver.stationRequestInFlight,
                    modelHasRows = driver.model.hasRows,
                )
                // The timeout is armed only when the seeded visit is not yet answered, and
                // onDestroy cancels it.
                if (!visit.answered) main.postDelayed(loadingTimeout, CarChargersVisit.LOADING_TIMEOUT_MS)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                // Cancelling here keeps a pending timeout from invalidating a screen that is
                // already gone.
                main.removeCallbacks(loadingTimeout)
                session.driver.removeListener(driverListener)
            }
        })
    }

    override fun onGetTemplate(): Template {
        val strings = session.strings
        val driver = session.driver
        val fix = driver.lastFix
        // Sized from the host's limits — one source drives the list, the drain and the slot split.
        val limit = listLimit()
        // The frozen visit ranking: rows are resolved by id and each row's labels are projected
        // from the station and the last fix.
        val charging = CarVisitRows.chargerRows(
            visit,
            frozen,
            driver.model.rankedRows(fix?.lat, fix?.lng, limit),
            { driver.stationRow(it) },
        ) { row ->
            val distanceMeters = fix?.let { CarBrowseModel.distanceMeters(it.lat, it.lng, row.lat, row.lng) }
            // Falls back to the generic charger label when CarOperatorName.title returns null for
            // this id and name.
            CarListRowContent(
                title = CarOperatorName.title(row.id, row.name) ?: strings.text(R.string.car_stationGenericCharger),
                text = strings.listSummary(row, distanceMeters, fix?.accuracyMeters),
            )
        }
        // The same limit caps the ranked rows above and is divided here between the recents and
        // nearby sections.
        val slots = CarWhereToBudget.split(limit, recents.size, charging.size)
        // Runs once per screen instance, logging the time from openedAtMs to the first template
        // using elapsedRealtime.
        if (!loggedFirstTemplate) {
            loggedFirstTemplate = true
            CarLog.i("[aa] dr1 action=whereTo firstTemplateMs=${SystemClock.elapsedRealtime() - openedAtMs}")
            CarLog.i("[aa] whereTo limit=$limit recents=${slots.recents} nearby=${slots.nearby}")
        }

        val list = ListTemplate.Builder().setHeader(
            Header.Builder().setTitle(strings.text(R.string.car_browseWhereTo)).setStartHeaderAction(Action.BACK).build(),
        )
        val recentRows = ItemList.Builder()
        recents.take(slots.recents).forEach { recent ->
            recentRows.addItem(
                Row.Builder().setTitle(recent.label).setOnClickListener {
                    // A recent carries its own place id and a null station id.
                    session.trip.pick(CarDestination(recent.placeId, recent.label, recent.lat, recent.lng, null))
                }.build(),
            )
        }
        val nearby = ItemList.Builder()
        charging.take(slots.nearby).forEach { (row, cols) ->
            nearby.addItem(
                Row.Builder().setTitle(cols.title).apply { cols.text?.let { addText(it) } }.setOnClickListener {
                    // A charger's place id is derived from its coordinates, and the station id is
                    // attached so the pick stays tied to that charger.
                    session.trip.pick(
                        CarDestination(CarTripWire.stationPlaceId(row.lat, row.lng), cols.title, row.lat, row.lng, row.id),
                    )
                }.build(),
            )
        }
        when {
            // Both kinds get titled sections, and only recents get a list without a heading. If
            // there are no nearby slots, a visit that is not answered yet shows the spinner, while
            // an answered one falls through to the empty nearby list with the "no chargers nearby"
            // message. For example, slots 0/0 shows loading until the visit is answered, then
            // shows the message.
            slots.recents > 0 && slots.nearby > 0 -> {
                list.addSectionedList(SectionedItemList.create(recentRows.build(), strings.text(R.string.car_aa_recents)))
                list.addSectionedList(SectionedItemList.create(nearby.build(), strings.text(R.string.car_aa_nearby_chargers)))
            }
            slots.recents > 0 -> list.setSingleList(recentRows.build())
            slots.nearby == 0 && !visit.answered -> list.setLoading(true)
            else -> {
                nearby.setNoItemsMessage(strings.text(R.string.car_browseNoChargersNearby))
                list.setSingleList(nearby.build())
            }
        }

        val map = MapWithContentTemplate.Builder().setContentTemplate(list.build())
            .setMapController(CarMapActions.controller(carContext, session))
        // The search action appears only while pan mode says the content strip is visible.
        if (session.panMode.contentStripVisible) {
            map.setActionStrip(
                ActionStrip.Builder().addAction(Action.Builder().setTitle(strings.text(R.string.car_searchAction)).setOnClickListener { session.openSearch() }.build()).build(),
            )
        }
        return map.build()
    }

    /** The host's list content limit — 6 when unreadable. */
    private fun listLimit(): Int = try {
        // Any exception from the constraint service falls back to a limit of 6.
        carContext.getCarService(ConstraintManager::class.java)
            .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)
    } catch (error: Exception) { 6 }
}
