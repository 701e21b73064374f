/*
 * Builds the map controls that the map templates share: an action strip of optional recenter, pan
 * and zoom buttons wired to the session's map driver, and a pan listener that forwards pan mode to
 * the session. controller packages the same strip and listener for templates that take a
 * MapController. Report and plain icon actions are built here too for the screens' own action
 * strips. Every call builds new Action objects, so a change such as driver.exploring only shows
 * after the template is rebuilt.
 */
package com.velvenix.liveev.car.screens

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.navigation.model.MapController
import androidx.car.app.navigation.model.PanModeListener
import androidx.core.graphics.drawable.IconCompat

import com.velvenix.liveev.R
import com.velvenix.liveev.car.CarMapDriver
import com.velvenix.liveev.car.LiveEvCarSession

/**
 * Map action strip (recenter, pan, zoom) and pan listener shared by the map
 * templates, plus the Report and icon actions.
 */
internal object CarMapActions {
    /**
     * The order is fixed: recenter (only while exploring), pan, zoom in, zoom out, so the strip
     * has three or four actions.
     */
    fun strip(carContext: CarContext, session: LiveEvCarSession): ActionStrip {
        val driver = session.driver
        val strip = ActionStrip.Builder()
        // Recenter is only offered while the map is being explored.
        if (driver.exploring) {
            strip.addAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(carContext, R.drawable.car_ic_recenter)
                        ).build()
                    )
                    .setOnClickListener { driver.resumeFollow() }
                    .build()
            )
        }
        // The standard pan action lets the host enter pan mode, and entering or leaving it is
        // reported through panListener.
        strip.addAction(Action.PAN)
        strip.addAction(
            Action.Builder()
                .setIcon(
                    CarIcon.Builder(
                        IconCompat.createWithResource(carContext, R.drawable.car_ic_zoom_in)
                    ).build()
                )
                .setOnClickListener { driver.zoomBy(1.0) }
                .build()
        )
        strip.addAction(
            Action.Builder()
                .setIcon(
                    CarIcon.Builder(
                        IconCompat.createWithResource(carContext, R.drawable.car_ic_zoom_out)
                    ).build()
                )
                .setOnClickListener { driver.zoomBy(-1.0) }
                .build()
        )
        return strip.build()
    }

    /**
     * Forwards each pan mode change to the session as a boolean, true on entering pan mode.
     */
    fun panListener(session: LiveEvCarSession): PanModeListener = PanModeListener { on ->
        session.onPanModeChanged(on)
    }

    /**
     * Reuses strip and panListener, so templates built with a MapController get the same buttons
     * and pan behaviour as those built directly.
     */
    fun controller(carContext: CarContext, session: LiveEvCarSession): MapController =
        MapController.Builder()
            .setMapActionStrip(strip(carContext, session))
            .setPanModeListener(panListener(session))
            .build()

    /** The Report entry point, opening the session's report flow. */
    internal fun reportAction(carContext: CarContext, session: LiveEvCarSession): Action =
        Action.Builder()
            .setIcon(
                CarIcon.Builder(
                    IconCompat.createWithResource(carContext, R.drawable.car_ic_report)
                ).build()
            )
            .setTitle(session.strings.text(R.string.car_aa_report))
            .setOnClickListener { session.openReport() }
            .build()

    /**
     * Sets only an icon and no title; the click is forwarded to onClick on each tap.
     */
    internal fun iconAction(carContext: CarContext, drawableRes: Int, onClick: () -> Unit): Action =
        Action.Builder()
            .setIcon(
                CarIcon.Builder(IconCompat.createWithResource(carContext, drawableRes)).build()
            )
            .setOnClickListener { onClick() }
            .build()
}
