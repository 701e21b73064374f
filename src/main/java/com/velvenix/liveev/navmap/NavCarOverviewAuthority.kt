/*
 * Names the two authorities whose route geometry the car overview follows.
 */
package com.velvenix.liveev.navmap

internal enum class NavCarOverviewAuthority {
    BROWSE,
    PHONE_NAVIGATION,
}
