package com.velvenix.liveev.car

/** Rendered charging-plan screen; refreshKey lists everything a redraw has to show. */
data class CarChargingPlanView(
  val headerTitle: String,
  val sections: List<CarChargingPlanSectionView>,
  val emptyMessage: Boolean,
) {
  val refreshKey: List<String?>
    get() = buildList {
      add(headerTitle)
      // The marker is always present, null when there are rows, so empty and non-empty views never
      // share a key.
      add(if (emptyMessage) "<empty>" else null)
      for (section in sections) {
        add(section.title)
        // checked and enabled are not part of the key, so a toggle alone still refreshes in place.
        for (row in section.rows) {
          add("${row.kind}:${row.id}")
          add(row.title)
          add(row.text)
        }
      }
    }
}
