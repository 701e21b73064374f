/*
 * Shows the trip controller's route preview over the map. Depending on the trip state, it displays
 * a list of route choices with duration and distance, a loading state, or a failure message. Each
 * render reads session.trip.state afresh. Selecting a row calls selectRoute, and the Go and
 * charging-plan actions call the controller, so the screen keeps no trip state of its own beyond
 * two logging flags. Back is routed to the controller's notNow instead of popping the screen. Two
 * one-time logs measure the time from openedAtMs to the first render and to the first loaded plan.
 */
package com.velvenix.liveev.car.screens

import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import androidx.activity.OnBackPressedCallback
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.DurationSpan
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.lifecycle.LifecycleOwner
import com.velvenix.liveev.R
import com.velvenix.liveev.car.CarLog
import com.velvenix.liveev.car.CarPlan
import com.velvenix.liveev.car.CarRouteChoice
import com.velvenix.liveev.car.CarRouteComparisonText
import com.velvenix.liveev.car.CarTripMapping
import com.velvenix.liveev.car.CarTripModels
import com.velvenix.liveev.car.CarTripPhase
import com.velvenix.liveev.car.LiveEvCarSession

class CarRoutePreviewScreen(
    carContext: CarContext,
    private val session: LiveEvCarSession,
    private val openedAtMs: Long,
) : Screen(carContext) {
    private var loggedFirstTemplate = false
    /**
     * This is kept separate from loggedFirstTemplate because the plan may arrive several renders
     * after the first one.
     */
    private var loggedLoaded = false

    init {
        // Back is routed to the trip controller instead of popping the screen.
        // The callback is lifecycle-bound.
        carContext.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = session.trip.notNow()
        })
    }

    /**
     * The getters look strings up on every access, so the titles follow session.strings at the
     * moment the rows are built, not when the screen was created.
     */
    private val copy = object : CarRouteComparisonText.Copy {
        override val primary: String get() = session.strings.text(R.string.car_routePrimary)
        override val faster: String get() = session.strings.text(R.string.car_routeFaster)
        override val similar: String get() = session.strings.text(R.string.car_routeSimilarETA)
        override val slowerPattern: String get() = session.strings.text(R.string.car_routeSlower)
        override val alternative: String get() = session.strings.text(R.string.car_aa_route_alternative)
        override val via: String get() = session.strings.text(R.string.car_aa_route_via)
    }

    override fun onGetTemplate(): Template {
        val strings = session.strings
        val controller = session.trip
        val state = controller.state
        if (!loggedFirstTemplate) {
            loggedFirstTemplate = true
            CarLog.i("[aa] dr1 action=preview firstTemplateMs=${SystemClock.elapsedRealtime() - openedAtMs} loading=${if (state.phase == CarTripPhase.PREVIEW_LOADING) 1 else 0}")
        }

        // Without a destination, the header falls back to the where-to string.
        val title = state.destination?.label ?: strings.text(R.string.car_browseWhereTo)
        val list = ListTemplate.Builder().setHeader(
            Header.Builder().setTitle(title).setStartHeaderAction(Action.BACK).build(),
        )

        val plan = state.plan
        when {
            // The loading check comes first, so while loading no list is set and any existing plan
            // is ignored.
            state.phase == CarTripPhase.PREVIEW_LOADING -> list.setLoading(true)
            // This branch catches every phase other than PREVIEW_LOADING and PREVIEW, as well as a
            // PREVIEW with a null plan, not only explicit failures.
            state.phase != CarTripPhase.PREVIEW || plan == null -> {
                // No usable plan: show the failure message as the empty list.
                list.setSingleList(
                    ItemList.Builder().setNoItemsMessage(strings.text(R.string.car_routePreparationFailed)).build(),
                )
            }
            else -> {
                if (!loggedLoaded) {
                    loggedLoaded = true
                    CarLog.i("[aa] preview loaded routes=${plan.routes.size} ms=${SystemClock.elapsedRealtime() - openedAtMs}")
                }
                // indexOfFirst returns -1 when the selected id is null or absent from the plan;
                // coerceAtLeast(0) then highlights the first row.
                val selected = plan.routes.indexOfFirst { it.routeChoiceId == state.selectedRouteChoiceId }
                list.setSingleList(
                    ItemList.Builder().apply {
                        plan.routes.forEach { addItem(routeRow(plan, it)) }
                        setSelectedIndex(selected.coerceAtLeast(0))
                        // getOrNull ignores any index outside the routes list instead of throwing.
                        setOnSelectedListener { index ->
                            plan.routes.getOrNull(index)?.let { controller.selectRoute(it.routeChoiceId) }
                        }
                    }.build(),
                )
            }
        }

        val template = MapWithContentTemplate.Builder()
            .setContentTemplate(list.build())
            .setMapController(CarMapActions.controller(carContext, session))
        // The Go and charging-plan actions appear only in PREVIEW and while pan mode reports the
        // content strip as visible; otherwise the preview has no Go button.
        if (state.phase == CarTripPhase.PREVIEW && session.panMode.contentStripVisible) {
            template.setActionStrip(
                ActionStrip.Builder().addAction(
                    Action.Builder().setTitle(strings.text(R.string.car_routeGo))
                        .setFlags(Action.FLAG_PRIMARY)
                        .setOnClickListener { controller.go() }.build(),
                ).addAction(
                    Action.Builder().setTitle(strings.text(R.string.car_routeChargingPlan))
                        .setOnClickListener { controller.openChargingPlan() }.build(),
                ).build(),
            )
        }
        return template.build()
    }

    private fun routeRow(plan: CarPlan, route: CarRouteChoice): Row {
        val title = CarRouteComparisonText.title(plan, route, session.strings.language, copy)
        val row = Row.Builder().setTitle(title)
        val seconds = route.durationSeconds
        // Secondary text is dropped, leaving only the title, when the duration is missing or maps
        // to zero or less, or when the distance maps to null.
        val remainingSeconds = seconds?.let(CarTripMapping::remainingSeconds)?.takeIf { it > 0 }
        val distance = CarTripMapping.distance(route.distanceMeters)
        if (remainingSeconds != null && distance != null) {
            // The five-character string has placeholders at index 0 and index 4 around " · ", so
            // the spans over 0..1 and 4..5 let the host render duration and distance in those
            // positions.
            val text = SpannableString("_ \u00b7 _")
            text.setSpan(DurationSpan.create(remainingSeconds), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            text.setSpan(DistanceSpan.create(CarTripModels.distance(distance)), 4, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            row.addText(text)
        }
        return row.build()
    }
}
