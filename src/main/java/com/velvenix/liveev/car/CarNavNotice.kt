/*
 * Holds a car navigation notice's title and its optional text.
 */
package com.velvenix.liveev.car

data class CarNavNotice(
  val title: String,
  val text: String?,
)
