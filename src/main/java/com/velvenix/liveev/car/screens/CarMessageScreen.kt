/*
 * Shows a car-screen message asking for location access, with one action that only works while
 * parked. onGetTemplate builds a MessageTemplate for the screen's Kind. Tapping the action calls
 * requestLocation, which shows a toast and asks the CarContext for fine and coarse location. If at
 * least one permission is granted, the callback notifies the session and pops this screen; if both
 * are rejected, the screen stays open. The factory records the open time so that the delay until
 * the first render can be logged.
 */
package com.velvenix.liveev.car.screens

import android.Manifest
import android.os.SystemClock
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.ParkedOnlyOnClickListener
import androidx.car.app.model.Template
import com.velvenix.liveev.R
import com.velvenix.liveev.car.LiveEvCarSession

/** Parked-only message screen \u2014 currently only the location-permission
 * prompt. Tap requests the permission and pops the screen on grant. */
class CarMessageScreen private constructor(
    carContext: CarContext,
    private val session: LiveEvCarSession,
    private val kind: Kind,
    private val openedAtMs: Long,
) : Screen(carContext) {
    /**
     * Kind selects the template that onGetTemplate builds; with a single value, the when
     * expression is exhaustive without an else branch.
     */
    private enum class Kind { LOCATION_PERMISSION }
    private var loggedFirstTemplate = false

    override fun onGetTemplate(): Template {
        // The host may call onGetTemplate many times, so this flag keeps the timing log to the
        // first render only.
        if (!loggedFirstTemplate) {
            loggedFirstTemplate = true
            Log.i(TAG, "[aa] dr1 action=permission firstTemplateMs=${SystemClock.elapsedRealtime() - openedAtMs} message=1")
        }
        val strings = session.strings
        return when (kind) {
            Kind.LOCATION_PERMISSION -> MessageTemplate.Builder(strings.text(R.string.car_aa_allow_location))
                .setHeader(header(strings.text(R.string.car_aa_location_title)))
                .addAction(
                    Action.Builder()
                        .setTitle(strings.text(R.string.car_aa_allow))
                        .setOnClickListener(ParkedOnlyOnClickListener.create { requestLocation() })
                        .build(),
                ).build()
        }
    }

    private fun header(title: String) =
        Header.Builder().setTitle(title).setStartHeaderAction(Action.BACK).build()

    private fun requestLocation() {
        Log.i(TAG, "[aa] location permission request (parked)")
        CarToast.makeText(carContext, session.strings.text(R.string.car_aa_grant_on_phone), CarToast.LENGTH_LONG).show()
        // The result callback may fire after the user answers on the phone, so the only reaction
        // is inside the lambda below.
        carContext.requestPermissions(
            listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        ) { granted, rejected ->
            Log.i(TAG, "[aa] location permission granted=$granted rejected=$rejected")
            // granted lists only the permissions the user accepted, so accepting coarse location
            // alone still counts as granted.
            if (granted.isNotEmpty()) {
                session.onLocationPermissionGranted()
                session.popScreen()
            }
        }
    }

    companion object {
        private const val TAG = "LiveEVCar"

        /**
         * The constructor is private, so this is the only way to create the screen; openedAtMs is
         * taken here, making firstTemplateMs the time from creation to first render.
         */
        fun locationPermission(carContext: CarContext, session: LiveEvCarSession): CarMessageScreen =
            CarMessageScreen(carContext, session, Kind.LOCATION_PERMISSION, SystemClock.elapsedRealtime())
    }
}
