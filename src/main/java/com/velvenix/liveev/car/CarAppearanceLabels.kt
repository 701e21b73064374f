package com.velvenix.liveev.car

import com.velvenix.liveev.R

/** Maps an appearance mode to its settings label. */
object CarAppearanceLabels {
    /**
     * Unrecognised modes normalise to SYSTEM and get the follows-phone label.
     */
    fun labelRes(mode: String): Int = when (CarAppearance.mode(mode)) {
        CarAppearance.LIGHT -> R.string.car_settingsLight
        CarAppearance.DARK -> R.string.car_settingsDark
        else -> R.string.car_settingsFollowsPhone
    }
}
