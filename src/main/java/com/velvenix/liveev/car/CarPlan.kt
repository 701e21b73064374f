package com.velvenix.liveev.car

/** A plan's route choices and their comparisons. */
data class CarPlan(
    val planId: String,
    val planRevision: Int,
    val routes: List<CarRouteChoice>,
    val comparisons: List<CarRouteComparison> = emptyList(),
)
