/*
 * Turns the part of a station id before its first colon into an operator name and joins it with a
 * station name; title calls companyOf, which calls slugOf.
 */
package com.velvenix.liveev.car

import java.util.Locale

/** Derives the operator name from a station id's slug. Known slugs use their
 * display aliases; every other slug is title-cased.
 */
object CarOperatorName {
    val displayAliases: Map<String, String> = linkedMapOf(
        "ikarus" to "Ikarus",
        "sha7en" to "Sha7en",
        "infinityev" to "InfinityEV",
        "elsewedy_plug" to "Elsewedy Plug",
        "megaplug" to "Mega Plug",
        "raya_electra" to "Raya Electra",
        "ona_electric" to "ONA",
        "taqa_volt" to "TAQA Volt",
    )

    fun slugOf(stationId: String): String? {
        val index = stationId.indexOf(':')
        // No colon, or a colon first, means no slug: "abc" and ":abc" both give null.
        if (index <= 0) return null
        return stationId.substring(0, index).trim().lowercase(Locale.ROOT).ifEmpty { null }
    }

    fun companyOf(stationId: String): String? {
        val slug = slugOf(stationId) ?: return null
        // Example: "blue_volt-x" has no alias and becomes "Blue Volt X".
        return displayAliases[slug] ?: slug
            .split('_', '-', ' ')
            .filter { it.isNotBlank() }
            .joinToString(" ") { part ->
                part.replaceFirstChar { it.titlecase() }
            }
            .ifEmpty { null }
    }

    fun title(stationId: String, name: String?): String? {
        val company = companyOf(stationId)
        val station = name?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            company == null -> station
            station == null -> company
            // A name already starting with the company, like "Mega Plug Maadi", is kept as is, not
            // prefixed again.
            station.startsWith(company, ignoreCase = true) -> station
            else -> "$company · $station"
        }
    }
}
