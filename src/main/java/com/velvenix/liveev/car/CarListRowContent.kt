package com.velvenix.liveev.car

/** Title and optional text of a car list row. */
data class CarListRowContent(val title: String, val text: String?)
