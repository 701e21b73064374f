/*
 * Shows the map appearance modes as a selectable list, with the session's current mode
 * preselected. Picking a row hands a changed mode to the session and then pops this screen.
 */
package com.velvenix.liveev.car.screens

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

import com.velvenix.liveev.R
import com.velvenix.liveev.car.CarAppearance
import com.velvenix.liveev.car.CarAppearanceLabels
import com.velvenix.liveev.car.CarLog
import com.velvenix.liveev.car.LiveEvCarSession

/** Picker for the map appearance mode; the choice is handed to [LiveEvCarSession]. */
class CarAppearanceScreen(carContext: CarContext, private val session: LiveEvCarSession) : Screen(carContext) {
    override fun onGetTemplate(): Template {
        val s = session.strings
        // The mode is read once per template build, so the listener below compares the pick
        // against the mode that was current when the list was drawn.
        val current = session.appearance.mode

        val list = ItemList.Builder()
        CarAppearance.MODES.forEach { mode ->
            list.addItem(Row.Builder().setTitle(s.text(CarAppearanceLabels.labelRes(mode))).build())
        }
        // indexOf returns -1 when the current mode is not in MODES, and coerceAtLeast(0) then
        // preselects the first row; for example, a mode at position 2 selects the third row.
        list.setSelectedIndex(CarAppearance.MODES.indexOf(current).coerceAtLeast(0))
        list.setOnSelectedListener { index ->
            val picked = CarAppearance.MODES.getOrNull(index) ?: return@setOnSelectedListener
            CarLog.i("[aa] settings appearance picked mode=$picked was=$current")
            // Re-picking the current mode skips chooseAppearance, but the screen is popped in both
            // cases.
            if (picked != current) session.chooseAppearance(picked)
            session.popScreen()
        }

        return ListTemplate.Builder()
            .setHeader(
                Header.Builder()
                    .setTitle(s.text(R.string.car_settingsMapAppearance))
                    .setStartHeaderAction(Action.BACK)
                    .build(),
            )
            .setSingleList(list.build())
            .build()
    }
}
