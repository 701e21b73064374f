/*
 * Runs destination search on the car screen and shows its results. The host's search callback
 * passes text changes and submissions to CarSearchModel, which queries session.trip.search and
 * holds the keyboard, field text, spinner, state and rows that onGetTemplate reads to build each
 * template. A ready listener registered at construction forwards trip readiness to the model.
 * onDestroy removes that listener and closes the model, so both last exactly as long as the
 * screen.
 */
package com.velvenix.liveev.car.screens

import android.os.SystemClock
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.velvenix.liveev.R
import com.velvenix.liveev.car.CarCopy
import com.velvenix.liveev.car.CarLog
import com.velvenix.liveev.car.CarMainScheduler
import com.velvenix.liveev.car.CarSearchModel
import com.velvenix.liveev.car.CarSearchState
import com.velvenix.liveev.car.LiveEvCarSession

/**
 * Destination search. A [SearchTemplate] whose result list is driven by
 * [CarSearchModel]; the model calls `invalidate()` whenever the list should be
 * rebuilt.
 */
class CarSearchScreen(
    carContext: CarContext,
    private val session: LiveEvCarSession,
    initialQuery: String? = null,
) : Screen(carContext) {
    private var firstTemplateLogged = false
    /**
     * Monotonic start time: if the screen opens at 1000 ms and the first template builds at 1180
     * ms, the log reports 180.
     */
    private val openedAtMs = SystemClock.elapsedRealtime()

    private val model =
        CarSearchModel(
            CarMainScheduler(),
            { session.trip.searchReady },
            { query, onResult -> session.trip.search(query, onResult) },
            { invalidate() },
        )

    /**
     * Kept in a field so the same lambda instance is passed to both addReadyListener and
     * removeReadyListener.
     */
    private val readyListener: () -> Unit = { model.onReady() }

    private val callback =
        object : SearchTemplate.SearchCallback {
            override fun onSearchTextChanged(searchText: String) = model.onTextChanged(searchText)

            override fun onSearchSubmitted(searchText: String) = model.onSubmitted(searchText)
        }

    init {
        // Let the model know once the trip's search becomes ready.
        session.trip.addReadyListener(readyListener)
        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    session.trip.removeReadyListener(readyListener)
                    model.close()
                }
            },
        )
        // An initial query goes straight through the submit path, after the listener and lifecycle
        // observer are already registered.
        if (initialQuery != null) model.onSubmitted(initialQuery)
    }

    override fun onGetTemplate(): Template {
        if (!firstTemplateLogged) {
            firstTemplateLogged = true
            CarLog.i("[aa] dr1 action=search firstTemplateMs=${SystemClock.elapsedRealtime() - openedAtMs}")
        }
        val strings = session.strings
        val search =
            SearchTemplate
                .Builder(callback)
                .setHeaderAction(Action.BACK)
                .setSearchHint(strings.text(R.string.car_aa_search_hint))
                .setShowKeyboardByDefault(model.keyboardUp)
        // Rebuilds keep the text the model already holds. An empty field is left unset.
        if (model.fieldText.isNotEmpty()) search.setInitialSearchText(model.fieldText)

        // The spinner takes priority over every state, so no state message or row is built while
        // it shows.
        if (model.showSpinner) {
            // While the spinner shows, the template carries no item list.
            search.setLoading(true)
            return search.build()
        }

        val list = ItemList.Builder()
        when (model.state) {
            // Returning without setItemList leaves the host showing only the search field.
            CarSearchState.IDLE -> { // nothing typed yet
                return search.build()
            }
            CarSearchState.TOO_SHORT ->
                list.setNoItemsMessage(strings.text(R.string.car_searchMinimumLength))
            CarSearchState.DEFERRED ->
                list.setNoItemsMessage(strings.text(R.string.car_searchPreparing))
            // If CarCopy.render returns null for the query template, the generic unavailable text
            // is shown instead.
            CarSearchState.EMPTY ->
                list.setNoItemsMessage(
                    CarCopy.render(
                        strings.text(R.string.car_searchNoResults),
                        mapOf("query" to model.query),
                    )
                        ?: strings.text(R.string.car_searchUnavailable),
                )
            CarSearchState.FAILED -> {
                // The query is captured when the row is built, so a tap retries the query this row
                // was shown for. If retry returns false, a toast reports the result as expired.
                val capturedQuery = model.query
                list.addItem(
                    Row
                        .Builder()
                        .setTitle(strings.text(R.string.car_searchUnavailable))
                        .addText(strings.text(R.string.car_commonTryAgain))
                        .setOnClickListener {
                            if (!model.retry(capturedQuery)) {
                                CarToast
                                    .makeText(
                                        carContext,
                                        strings.text(R.string.car_searchResultExpired),
                                        CarToast.LENGTH_LONG,
                                    ).show()
                            }
                        }.build(),
                )
            }
            CarSearchState.LOADING, CarSearchState.RESULTS -> {
                // Rows are cut to the host's list limit. With the fallback limit of 6, a model
                // holding 9 rows shows only its first 6, in order.
                model.rows.take(listLimit()).forEach { result ->
                    val row = Row.Builder().setTitle(result.title)
                    result.secondary?.let { row.addText(it) }
                    row.setOnClickListener {
                        // The model is notified of the pick before the destination is handed to
                        // the trip.
                        model.onPicked()
                        session.trip.pick(result.toDestination())
                    }
                    list.addItem(row.build())
                }
            }
        }
        search.setItemList(list.build())
        return search.build()
    }

    /**
     * Live list cap; falls back to 6 rows when the host cannot report it.
     */
    private fun listLimit(): Int =
        try {
            carContext
                .getCarService(ConstraintManager::class.java)
                .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)
        } catch (e: Exception) {
            // Any exception from the constraint service, such as a host that cannot report limits,
            // yields this fixed cap.
            6
        }
}
