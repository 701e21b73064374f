/*
 * Pairs two flags saying whether acceleration or speed was limited.
 */
package com.velvenix.liveev.navmap

data class NavLimitFlags(
    val accelerationLimited: Boolean,
    val speedLimited: Boolean,
)
