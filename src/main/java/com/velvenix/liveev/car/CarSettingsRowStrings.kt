/*
 * Turns the row order from CarSettingsRows into display views, giving each row a title resource,
 * optional text and an optional checked state read from CarSettingsState. checked is null for rows
 * that are not toggles.
 */
package com.velvenix.liveev.car

import com.velvenix.liveev.R

internal object CarSettingsRowStrings {
    /**
     * limit is raised to at least 1, so zero or a negative limit still yields the first row; for
     * example, with debuggable false and limit 2, the result is VOICE_GUIDANCE then
     * MAP_APPEARANCE.
     */
    fun rows(
        debuggable: Boolean,
        state: CarSettingsState,
        aboutText: String,
        limit: Int = Int.MAX_VALUE,
        appearanceText: String? = null,
    ): List<CarSettingsRowView> =
        CarSettingsRows.rows(debuggable).take(limit.coerceAtLeast(1)).map { row ->
            when (row) {
                // checked is the inverse of voiceMuted, so the switch is on when voiceMuted is
                // false.
                CarSettingsRow.VOICE_GUIDANCE -> CarSettingsRowView(
                    row = row,
                    titleRes = R.string.car_settingsVoiceGuidance,
                    text = null,
                    checked = !state.voiceMuted,
                )
                // Text comes from the caller and stays null when appearanceText is omitted.
                CarSettingsRow.MAP_APPEARANCE -> CarSettingsRowView(
                    row = row,
                    titleRes = R.string.car_settingsMapAppearance,
                    text = appearanceText,
                    checked = null,
                )
                CarSettingsRow.ABOUT -> CarSettingsRowView(
                    row = row,
                    titleRes = R.string.car_settingsAbout,
                    text = aboutText,
                    checked = null,
                )
                CarSettingsRow.TEST_DRIVE_DETOUR -> CarSettingsRowView(
                    row = row,
                    titleRes = R.string.car_aa_rig_test_drive_detour,
                    text = null,
                    checked = state.detourArmed,
                )
                CarSettingsRow.RIG_NAV_INTENT -> CarSettingsRowView(
                    row = row,
                    titleRes = R.string.car_aa_rig_nav_intent,
                    text = "geo:30.0729,31.4094?q=Cairo+Festival+City",
                    checked = null,
                )
                CarSettingsRow.RIG_NAV_INTENT_DELAYED -> CarSettingsRowView(
                    row = row,
                    titleRes = R.string.car_aa_rig_nav_intent_delayed,
                    text = null,
                    checked = state.navIntentDelayedArmed,
                )
                // This is the only row that has both fixed text and a checked state, which comes
                // from navQueryDelayedArmed.
                CarSettingsRow.RIG_NAV_QUERY_DELAYED -> CarSettingsRowView(
                    row = row,
                    titleRes = R.string.car_aa_rig_nav_query_delayed,
                    text = "geo:0,0?q=OneHealth",
                    checked = state.navQueryDelayedArmed,
                )
            }
        }
}
