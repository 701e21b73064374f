package com.velvenix.liveev.car

import java.util.Locale

// A short, user-facing road-level label for one route choice
// ("via the Promenade"), taken only from fields the payload declares.
data class CarRouteCorridor(
    /** Primary road label. */
    val name: String,
    /** Arabic alternate, when supplied. */
    val nameAr: String?,
    /** Optional short identifier ("A3", "Ring Road"). */
    val roadReference: String?,
) {
    /**
     * The row's display label: in an Arabic locale the Arabic name,
     * else the road reference, else the primary name; the primary
     * name otherwise. Pure.
     */
    fun localizedName(languageCode: String): String =
        if (languageCode.lowercase(Locale.ROOT).startsWith("ar")) {
            // Any code starting with "ar" in any case, such as "ar-EG" or "AR", takes this branch.
            // The fallback order is nameAr, roadReference, then name.
            nameAr ?: roadReference ?: name
        } else {
            name
        }

    companion object {
        fun parse(raw: Any?): CarRouteCorridor? {
            val map = raw as? Map<String, Any?> ?: return null
            // The primary name is the row: a corridor without a
            // usable one is dropped, not shown nameless.
            val name = (map["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() && it.length <= 120 } ?: return null
            return CarRouteCorridor(
                name = name,
                nameAr = parseOpt(map, "nameAr"),
                roadReference = parseOpt(map, "roadReference"),
            )
        }

        /** Optional label: absent or unusable degrades to null, never dropping the corridor. */
        private fun parseOpt(map: Map<String, Any?>, key: String): String? =
            (map[key] as? String)?.trim()?.takeIf { it.isNotEmpty() && it.length <= 120 }
    }
}
