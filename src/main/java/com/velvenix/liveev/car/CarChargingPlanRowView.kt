package com.velvenix.liveev.car

/** One row of a charging-plan section: either a filter toggle or a station. */
data class CarChargingPlanRowView(
    val kind: Kind,
    val id: String,
    val title: String,
    val text: String?,
    val checked: Boolean,
    val enabled: Boolean,
) {
    /**
     * FILTER rows are always built with null text; only STATION rows carry text from the row
     * content.
     */
    enum class Kind {
        FILTER,
        STATION,
    }
}
