package com.velvenix.liveev.car

/** A coordinate declaration with an id and an optional label. */
data class CarPhonePlanDeclaration(
    val id: Int,
    val lat: Double,
    val lng: Double,
    val label: String?,
)
