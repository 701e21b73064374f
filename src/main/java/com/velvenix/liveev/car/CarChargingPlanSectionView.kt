/*
 * Titled group of rows produced by CarChargingPlanRows.render.
 */
package com.velvenix.liveev.car

data class CarChargingPlanSectionView(
  val title: String,
  val rows: List<CarChargingPlanRowView>,
)
