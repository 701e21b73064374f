/*
 * Names the two sources a world bearing plan can record: an existing target or ordinary snapped
 * trajectory.
 */
package com.velvenix.liveev.navmap

internal enum class NavArrowWorldBearingSource { EXISTING_TARGET, ORDINARY_SNAPPED_TRAJECTORY }
