/*
 * Builds the root navigation template, whose action strip opens where-to, chargers and settings,
 * plus a report action when the session has a report menu. The map action strip and pan listener
 * are delegated to CarMapActions. A driver listener is tied to this screen's lifecycle so that a
 * change in map follow state rebuilds the template.
 */
package com.velvenix.liveev.car.screens

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.velvenix.liveev.R
import com.velvenix.liveev.car.CarMapDriver
import com.velvenix.liveev.car.LiveEvCarSession

/**
 * Root navigation template. Where to / chargers / settings (and report, when a report menu
 * exists) live in the ActionStrip; the map action strip and pan handling come from [CarMapActions].
 */
class CarBrowseScreen(carContext: CarContext, private val session: LiveEvCarSession) : Screen(carContext) {

    /**
     * Any follow-state change calls invalidate, which makes the host ask onGetTemplate for a fresh
     * template.
     */
    private val driverListener = object : CarMapDriver.Listener {
        override fun onFollowChanged(following: Boolean) = invalidate()
    }

    /**
     * The listener is added in onCreate and removed in onDestroy, so the driver only calls back
     * into this screen between those two lifecycle events.
     */
    init {
        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    session.driver.addListener(driverListener)
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    session.driver.removeListener(driverListener)
                }
            },
        )
    }

    override fun onGetTemplate(): Template {
        val s = session.strings

        val searchStrip =
            ActionStrip.Builder()
                .addAction(Action.Builder().setTitle(s.text(R.string.car_browseWhereTo)).setOnClickListener { session.openWhereTo() }.build())
                .addAction(Action.Builder().setTitle(s.text(R.string.car_browseChargers)).setOnClickListener { session.openChargers() }.build())
                .addAction(Action.Builder().setTitle(s.text(R.string.car_browseSettings)).setOnClickListener { session.openSettings() }.build())
        // The report action is appended after the three fixed actions, so it is present only while
        // carReportMenu is non-null at the time the template is built.
        if (session.carReportMenu != null) {
            searchStrip.addAction(CarMapActions.reportAction(carContext, session))
        }

        return NavigationTemplate.Builder()
            .setActionStrip(searchStrip.build())
            .setMapActionStrip(CarMapActions.strip(carContext, session))
            .setPanModeListener(CarMapActions.panListener(session))
            .build()
    }
}
