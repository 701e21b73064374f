package com.velvenix.liveev.car.screens

import android.content.pm.PackageManager
import android.os.Build
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.model.Toggle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.velvenix.liveev.R
import com.velvenix.liveev.car.CarAppearanceLabels
import com.velvenix.liveev.car.CarCopy
import com.velvenix.liveev.car.CarLog
import com.velvenix.liveev.car.CarSettingsRow
import com.velvenix.liveev.car.CarSettingsRowStrings
import com.velvenix.liveev.car.CarSettingsRows
import com.velvenix.liveev.car.CarSettingsState
import com.velvenix.liveev.car.LiveEvCarSession

/**
 * Settings — a [ListTemplate] of toggles, the Map Appearance entry, the rig
 * navigation rows and the version footer. Toggles call [onToggle] and then
 * invalidate; a reverted voice write repaints only while this screen is on top.
 */
class CarSettingsScreen(
    carContext: CarContext,
    private val session: LiveEvCarSession,
) : Screen(carContext) {
    /** Row stats are logged once per screen. */
    private var loggedRows = false

    /**
     * Map Appearance text captured when the row is shown. Cleared by
     * [refreshAppearanceRow] when the label no longer matches, so the next
     * [onGetTemplate] captures the fresh [appearanceLabel].
     */
    private var visitAppearanceText: String? = null

    /**
     * Registrations are made in onStart and removed in onStop, so they are active only between
     * start and stop.
     */
    init {
        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    // Repaint when a voice write is reverted (only while this screen is on top).
                    session.phoneMute.onReverted = onVoiceWriteReverted
                    // A map appearance choice can land while Settings sits underneath
                    // Appearance; onStop removes the sink again.
                    session.appearance.addSink(onAppearance)
                    // Picks up an appearance change made while this screen was stopped. It
                    // repaints only if the row was shown with a label that no longer matches.
                    refreshAppearanceRow("shown")
                }

                override fun onStop(owner: LifecycleOwner) {
                    session.appearance.removeSink(onAppearance)
                    // Cleared only while it still holds this screen's handler, so a handler set by
                    // another screen is left in place.
                    if (session.phoneMute.onReverted === onVoiceWriteReverted) {
                        session.phoneMute.onReverted = null
                    }
                }
            },
        )
    }

    /**
     * Repaints after a reverted voice write, but only while this screen is on top.
     */
    private val onVoiceWriteReverted: () -> Unit = {
        if (session.isTop(this)) {
            CarLog.i("[aa] settings voice reverted -> refreshed")
            invalidate()
        }
    }

    /**
     * The Boolean argument is not used; the current label is compared instead.
     */
    private val onAppearance: (Boolean) -> Unit = {
        refreshAppearanceRow(reason = "choice")
    }

    /**
     * Invalidates only after the row has been shown and its label has changed.
     */
    private fun refreshAppearanceRow(reason: String) {
        // Null means the row has not been shown, or a repaint is already pending. In both cases
        // nothing happens. For example, shown with one label and now another: clear and
        // invalidate.
        if (visitAppearanceText == null || visitAppearanceText == appearanceLabel()) return
        visitAppearanceText = null // recaptured by the next onGetTemplate
        CarLog.i("[aa] settings appearance row refreshed mode=${session.appearance.mode} reason=$reason")
        invalidate()
    }

    override fun onGetTemplate(): Template {
        val strings = session.strings
        // versionInfo never throws; on failure both values are "-".
        val (versionName, versionCode) = versionInfo()
        val footer =
            CarCopy.render(
                strings.text(R.string.car_settingsVersion),
                mapOf("version" to versionName, "build" to versionCode),
            ) ?: versionName
        val state =
            CarSettingsState(
                session.voiceGate.muted,
                session.trip.testDriveDetourArmed,
                session.rigNavIntentArmed,
                session.rigNavTargetNext,
                session.rigNavQueryArmed,
            )
        val list = ItemList.Builder()
        // Rows are budgeted against the host's list limit.
        val limit =
            carContext
                .getCarService(ConstraintManager::class.java)
                .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)
        // Map Appearance text for this showing (see visitAppearanceText).
        val appearanceText =
            visitAppearanceText ?: appearanceLabel().also { visitAppearanceText = it }
        val shown = CarSettingsRowStrings.rows(session.debuggable, state, footer, limit, appearanceText)
        // Row stats are logged on the first build of this screen instance only.
        if (!loggedRows) { // once per Settings entry
            loggedRows = true
            // Compares the rows shown against all rows for this build type, together with the host
            // limit.
            CarLog.i("[aa] settings rows shown=${shown.size} of ${CarSettingsRows.rows(session.debuggable).size} limit=$limit")
            CarLog.i("[aa] settings voice muted=${if (state.voiceMuted) 1 else 0} source=${session.voiceGate.muteSource}")
        }
        for (summary in
            shown) {
            val row =
                Row
                    .Builder()
                    .setTitle(strings.text(summary.titleRes))
            summary.text?.let { row.addText(it) }
            // A non-null checked value makes the row a toggle; null rows are clickable or inert.
            val checkedState = summary.checked
            if (checkedState != null) {
                row.setToggle(
                    Toggle
                        .Builder { on ->
                            onToggle(summary.row, on)
                            // After a toggle, the template is rebuilt so the checked states are
                            // read again from the session.
                            invalidate()
                        }.setChecked(checkedState)
                        .build(),
                )
            } else {
                // Only MAP_APPEARANCE and RIG_NAV_INTENT react to clicks.
                when (summary.row) {
                    CarSettingsRow.MAP_APPEARANCE -> {
                        row.setBrowsable(true)
                        row.setOnClickListener {
                            CarLog.i("[aa] settings appearance open mode=${session.appearance.mode}")
                            session.pushScreen(CarAppearanceScreen(carContext, session))
                        }
                    }
                    CarSettingsRow.RIG_NAV_INTENT ->
                        row.setOnClickListener { session.onRigNavigationIntentRow() }
                    else -> Unit // inert rows
                }
            }
            list.addItem(row.build())
        }
        return ListTemplate
            .Builder()
            .setHeader(
                Header
                    .Builder()
                    .setTitle(strings.text(R.string.car_settingsTitle))
                    .setStartHeaderAction(Action.BACK)
                    .build(),
            ).setSingleList(list.build())
            .build()
    }

    // Localized label for the current map appearance mode.
    private fun appearanceLabel(): String = session.strings.text(CarAppearanceLabels.labelRes(session.appearance.mode))

    private fun onToggle(
        row: CarSettingsRow,
        on: Boolean,
    ) {
        when (row) {
            // The toggle shows guidance as on, so the stored flag is the inverse: on means not
            // muted.
            CarSettingsRow.VOICE_GUIDANCE -> session.voiceGate.muted = !on
            // Only switching on triggers a one-shot detour.
            CarSettingsRow.TEST_DRIVE_DETOUR -> if (on) session.trip.testDriveDetourOnce()
            // Switching on arms the delayed intent and switching off disarms it.
            // RIG_NAV_QUERY_DELAYED follows the same pattern.
            CarSettingsRow.RIG_NAV_INTENT_DELAYED ->
                if (on) {
                    session.armRigNavigationIntent()
                } else {
                    session.disarmRigNavigationIntent()
                }
            CarSettingsRow.RIG_NAV_QUERY_DELAYED ->
                if (on) {
                    session.armRigNavigationQuery()
                } else {
                    session.disarmRigNavigationQuery()
                }
            // Not toggles: handled by row clicks or inert.
            CarSettingsRow.ABOUT -> Unit
            // Reaches onToggle only if a row gets a checked value, which then has no effect.
            CarSettingsRow.RIG_NAV_INTENT -> Unit
            CarSettingsRow.MAP_APPEARANCE -> Unit
        }
    }

    /** `(versionName, versionCode)` — best-effort, never throws into a template. */
    private fun versionInfo(): Pair<String, String> =
        try {
            val pm = carContext.packageManager
            val info =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 and above use the PackageInfoFlags overload; older releases use the
                    // int-flags call.
                    pm.getPackageInfo(carContext.packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(carContext.packageName, 0)
                }
            val code =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // longVersionCode exists from API 28; earlier releases widen the int
                    // versionCode.
                    info.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toLong()
                }
            (info.versionName ?: "-") to code.toString()
        } catch (e: Exception) {
            "-" to "-"
        }
}
