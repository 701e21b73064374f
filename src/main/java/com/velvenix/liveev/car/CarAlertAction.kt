package com.velvenix.liveev.car

/** One button of a [CarAlertSpec]: its label and what a tap does. */
class CarAlertAction(
    val title: String,
    val onClick: () -> Unit,
)
