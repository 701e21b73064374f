/*
 * Shows the route charging plan on a car map screen as rows with toggles, rebuilt from the state
 * in session.trip each time the host asks for a template. While the trip controller has no plan
 * page, a loading list over the map is returned. Once a page exists, CarChargingPlanRows.render
 * turns it into titled sections sized to the host's list limit, and each toggle calls back into
 * the controller with its row id. Back presses are sent to the controller instead of the default
 * handling.
 */
package com.velvenix.liveev.car.screens

import android.os.SystemClock
import androidx.activity.OnBackPressedCallback
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SectionedItemList
import androidx.car.app.model.Template
import androidx.car.app.model.Toggle
import androidx.car.app.navigation.model.MapWithContentTemplate
import com.velvenix.liveev.R
import com.velvenix.liveev.car.CarChargingPlanRowView
import com.velvenix.liveev.car.CarChargingPlanRows
import com.velvenix.liveev.car.CarLog
import com.velvenix.liveev.car.LiveEvCarSession

class CarChargingPlanScreen(
    carContext: CarContext,
    private val session: LiveEvCarSession,
) : Screen(carContext) {
    /**
     * Makes sure only the first template built by this screen logs the delay since the plan was
     * opened.
     */
    private var loggedFirstTemplate = false

    init {
        // Using this screen as the lifecycle owner ties the callback to the screen's lifecycle.
        // Because the callback is enabled, back presses go to closeChargingPlanByDriver.
        carContext.onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    session.trip.closeChargingPlanByDriver()
                }
            },
        )
    }

    override fun onGetTemplate(): Template {
        val controller = session.trip
        val strings = session.strings
        val page = controller.chargingPlan
        if (!loggedFirstTemplate) {
            loggedFirstTemplate = true
            // For example, if the plan opened at 1000 ms elapsed and this runs at 1250 ms, the log
            // shows firstTemplateMs=250.
            CarLog.i(
                "[aa] dr1 action=chargingPlan " +
                    "firstTemplateMs=${SystemClock.elapsedRealtime() - controller.chargingPlanOpenedAtMs}",
            )
        }
        val title = strings.text(R.string.car_routeChargingPlan)
        if (page == null) {
            // No plan yet: show a loading list over the map.
            return MapWithContentTemplate.Builder()
                .setContentTemplate(
                    ListTemplate.Builder()
                        .setHeader(
                            Header.Builder()
                                .setTitle(title)
                                .setStartHeaderAction(Action.BACK)
                                .build(),
                        )
                        .setLoading(true)
                        .build(),
                )
                .setMapController(CarMapActions.controller(carContext, session))
                .build()
        }
        // The budget is the host's content limit for list templates, so render can size its rows
        // to what the host will show.
        val view = CarChargingPlanRows.render(
            page = page,
            visit = controller.chargingPlanVisit,
            fallbackTitle = title,
            budget = carContext.getCarService(ConstraintManager::class.java)
                .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST),
            toggleInFlight = controller.toggleInFlight,
        )
        val list = ListTemplate.Builder().setHeader(
            Header.Builder()
                .setTitle(view.headerTitle)
                .setStartHeaderAction(Action.BACK)
                .build(),
        )
        // When render reports an empty message, a single list with no items shows the
        // route-preparation-failed text.
        if (view.emptyMessage) {
            list.setSingleList(
                ItemList.Builder()
                    .setNoItemsMessage(strings.text(R.string.car_routePreparationFailed))
                    .build(),
            )
        }
        for (section in view.sections) {
            val items = ItemList.Builder()
            for (row in section.rows) {
                val builder = Row.Builder().setTitle(row.title)
                row.text?.let(builder::addText)
                // The when covers every Kind, so adding a new Kind forces a new branch here.
                // Filter rows and station rows call different controller methods, each keyed by
                // row.id.
                val toggle = when (row.kind) {
                    CarChargingPlanRowView.Kind.FILTER -> Toggle.Builder {
                        controller.toggleChargingPlanFilter(row.id)
                    }
                    CarChargingPlanRowView.Kind.STATION -> Toggle.Builder {
                        controller.toggleChargingStop(row.id)
                    }
                }
                builder.setToggle(
                    toggle
                        .setChecked(row.checked)
                        .setEnabled(row.enabled)
                        .build(),
                )
                items.addItem(builder.build())
            }
            // Sections keep the order that render produced, each under its own title.
            list.addSectionedList(SectionedItemList.create(items.build(), section.title))
        }
        // The map controller is built again for every template, the same as on the loading path.
        return MapWithContentTemplate.Builder()
            .setContentTemplate(list.build())
            .setMapController(CarMapActions.controller(carContext, session))
            .build()
    }
}
