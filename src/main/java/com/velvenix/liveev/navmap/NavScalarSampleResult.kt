/*
 * Holds a sampled scalar value together with its velocity.
 */
package com.velvenix.liveev.navmap

data class NavScalarSampleResult(
    val value: Double,
    val velocity: Double,
)
