/*
 * Builds the charging-plan screen model from a page: first the filter toggles, grouped under the
 * header title, then the station rows of each page section. One shared counter caps the total
 * number of rows across all sections, and empty sections are dropped. refreshesInPlace renders
 * both pages with the same fixed title and compares only their refresh keys.
 */
package com.velvenix.liveev.car

/** Builds the charging-plan view from a page, spending one unit of the budget per row. */
internal object CarChargingPlanRows {
  fun render(
    page: CarChargingPlanPage,
    visit: CarVisitRows,
    fallbackTitle: String,
    budget: Int = Int.MAX_VALUE,
    toggleInFlight: String? = null,
  ): CarChargingPlanView {
    var remaining = budget
    // A null result from visit.once falls back to fallbackTitle, and this header also titles the
    // filter section and any untitled station section.
    val headerTitle = visit.once("header") { page.title } ?: fallbackTitle
    val sections = mutableListOf<CarChargingPlanSectionView>()

    val filterRows = mutableListOf<CarChargingPlanRowView>()
    for (row in page.filterRows) {
      // The budget is checked before it is spent, so with budget 3, two filters and two stations,
      // the result is two filter rows and one station row.
      if (remaining <= 0) break
      remaining--
      val title =
        visit.once("filter:${row.id}") { row.text }
      filterRows +=
        CarChargingPlanRowView(
          kind = CarChargingPlanRowView.Kind.FILTER,
          id = row.id,
          title = title,
          text = null,
          checked = row.isOn,
          enabled = row.isEnabled,
        )
    }
    if (filterRows.isNotEmpty()) {
      sections += CarChargingPlanSectionView(headerTitle, filterRows)
    }

    for (section in page.sections) {
      // A budget used up by filters skips every station section.
      if (remaining <= 0) break
      val rows = mutableListOf<CarChargingPlanRowView>()
      for (row in section.rows) {
        if (remaining <= 0) break
        remaining--
        val content =
          visit.row("station:${row.stationId}") {
            CarListRowContent(row.title, row.detailText)
          }
        // Any toggle in flight disables every station row, whatever row.toggleEnabled says.
        rows +=
          CarChargingPlanRowView(
            kind = CarChargingPlanRowView.Kind.STATION,
            id = row.stationId,
            title = content.title,
            text = content.text,
            checked = row.isSelected,
            enabled = toggleInFlight == null && row.toggleEnabled(page),
          )
      }
      // Sections whose rows were all cut by the budget are left out, not shown empty.
      if (rows.isNotEmpty()) {
        sections += CarChargingPlanSectionView(section.title ?: headerTitle, rows)
      }
    }

    // emptyMessage is true only when no filter or station row survived.
    return CarChargingPlanView(
      headerTitle = headerTitle,
      sections = sections,
      emptyMessage = sections.isEmpty(),
    )
  }

  /** True when both pages render the same refresh key, so the next page can update the current one in place. */
  fun refreshesInPlace(
    current: CarChargingPlanPage,
    next: CarChargingPlanPage,
    visit: CarVisitRows,
  ): Boolean {
    // Both renders get the same fallback, so a missing page title cannot by itself make the keys
    // differ.
    val title = "\u0000chargingPlan"
    val currentKey = render(current, visit, title).refreshKey
    // The next page renders against a copy of visit, not visit itself.
    val nextKey = render(next, visit.copy(), title).refreshKey
    return currentKey == nextKey
  }
}
