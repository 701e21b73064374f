/*
 * Turns an untyped map payload into a charging-plan page of filters, titled sections of station
 * rows and stop-limit state. The `parse` method returns null only when the root is not a map or
 * `sections` is not a list. Malformed rows, filters and ids are dropped one by one rather than
 * failing the page. Station rows read the page's `atStopLimit` to decide whether they can be
 * toggled.
 */
package com.velvenix.liveev.car

data class CarChargingPlanPage(
    val title: String?,
    val filters: Map<String, Boolean>,
    val filterRows: List<FilterRow>,
    val sections: List<Section>,
    val selectedStopIds: List<String>,
    val summaryText: String?,
    val stopLimit: Int?,
    val atStopLimit: Boolean
) {
    /**
     * Flattens rows in section order and is recomputed on each access, so sections of 2 and 3 rows
     * give 5 rows.
     */
    val stationRows: List<StationRow>
        get() = sections.flatMap { it.rows }

    data class Section(
        val title: String?,
        val rows: List<StationRow>
    )

    data class FilterRow(
        val id: String,
        val text: String,
        val detailText: String?,
        val isOn: Boolean,
        val isEnabled: Boolean
    )

    data class StationRow(
        val stationId: String,
        val text: String,
        val detailText: String?,
        val availabilityText: String?,
        val isSelected: Boolean,
        val isAvailable: Boolean
    ) {
        /**
         * Falls back to the raw text whenever `CarOperatorName.title` yields null.
         */
        val title: String
            get() = CarOperatorName.title(stationId, text) ?: text

        /**
         * A selected row stays toggleable so it can be deselected, while an unselected row is
         * toggleable only below the limit: with `atStopLimit` true and `isSelected` false this
         * returns false.
         */
        fun toggleEnabled(page: CarChargingPlanPage): Boolean = isSelected || !page.atStopLimit
    }

    companion object {
        fun parse(raw: Any?): CarChargingPlanPage? {
            val map = raw as? Map<*, *> ?: return null
            // Non-map items are skipped, but a missing or non-list `sections` value makes the
            // whole parse return null.
            val sections = (map["sections"] as? List<*>)?.mapNotNull { item ->
                val section = item as? Map<*, *> ?: return@mapNotNull null
                val rows = (section["rows"] as? List<*>).orEmpty().mapNotNull(::parseStationRow)
                Section(
                    title = (section["title"] as? String)?.takeIf { it.isNotBlank() },
                    rows = rows
                )
            } ?: return null

            val filterRows = (map["filterRows"] as? List<*>).orEmpty().mapNotNull(::parseFilterRow)

            // Keep only entries with a String key and a Boolean value.
            val filters = LinkedHashMap<String, Boolean>()
            (map["filters"] as? Map<*, *>)?.forEach { (key, value) ->
                if (key is String && value is Boolean) {
                    filters[key] = value
                }
            }

            // Blank titles and summaries become null, and `atStopLimit` is true only for a Boolean
            // true. `Long.toInt` keeps the low 32 bits, so a `stopLimit` outside the Int range
            // wraps.
            return CarChargingPlanPage(
                title = (map["title"] as? String)?.takeIf { it.isNotBlank() },
                filters = filters,
                filterRows = filterRows,
                sections = sections,
                selectedStopIds = (map["selectedStopIds"] as? List<*>).orEmpty().mapNotNull { it as? String },
                summaryText = (map["summaryText"] as? String)?.takeIf { it.isNotBlank() },
                stopLimit = (CarPayloadValidators.strictLong(map["stopLimit"]))?.toInt(),
                atStopLimit = map["atStopLimit"] == true
            )
        }

        private fun parseStationRow(raw: Any?): StationRow? {
            val map = raw as? Map<*, *> ?: return null
            // A bad `stationId` or blank text rejects the row. Unlike `detailText`, a blank
            // `availabilityText` is kept, and `isAvailable` defaults to true unless it is
            // explicitly false.
            return StationRow(
                stationId = CarPayloadValidators.token(map["stationId"]) ?: return null,
                text = (map["text"] as? String)?.takeIf { it.isNotBlank() } ?: return null,
                detailText = (map["detailText"] as? String)?.takeIf { it.isNotBlank() },
                availabilityText = map["availabilityText"] as? String,
                isSelected = map["isSelected"] == true,
                isAvailable = map["isAvailable"] != false
            )
        }

        private fun parseFilterRow(raw: Any?): FilterRow? {
            val map = raw as? Map<*, *> ?: return null
            // `detailText` here keeps blank strings, and `isEnabled` defaults to true unless it is
            // explicitly false.
            return FilterRow(
                id = CarPayloadValidators.token(map["id"]) ?: return null,
                text = (map["text"] as? String)?.takeIf { it.isNotBlank() } ?: return null,
                detailText = map["detailText"] as? String,
                isOn = map["isOn"] == true,
                isEnabled = map["isEnabled"] != false
            )
        }

    }
}
