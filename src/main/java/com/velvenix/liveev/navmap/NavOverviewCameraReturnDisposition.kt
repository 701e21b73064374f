/*
 * Four fixed states, with ordinals in declaration order from TRANSITIONING (0) to INVALID (3).
 */
package com.velvenix.liveev.navmap

enum class NavOverviewCameraReturnDisposition {
    TRANSITIONING,
    COMPLETED,
    STALE,
    INVALID,
}
