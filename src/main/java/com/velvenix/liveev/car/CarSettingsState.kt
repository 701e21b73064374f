/*
 * Settings flags plus the next CarRigNavTarget; navQueryDelayedArmed defaults to false.
 */
package com.velvenix.liveev.car

internal data class CarSettingsState(
    val voiceMuted: Boolean,
    val detourArmed: Boolean,
    val navIntentDelayedArmed: Boolean,
    val navTargetNext: CarRigNavTarget,
    val navQueryDelayedArmed: Boolean = false,
)
