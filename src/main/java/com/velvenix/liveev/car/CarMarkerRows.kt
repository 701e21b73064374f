package com.velvenix.liveev.car

/**
 * Marker-row policy for the Android Auto map: raw clustered rows must
 * not enter the car surface.
 */
object CarMarkerRows {
    const val CLUSTER_ID_PREFIX = "i:__station_cluster"
    const val CLUSTER_ICON_PREFIX = "cl-"

    fun isCluster(row: Map<*, *>): Boolean =
        (row["id"] as? String)?.startsWith(CLUSTER_ID_PREFIX) == true ||
            (row["icon"] as? String)?.startsWith(CLUSTER_ICON_PREFIX) == true

    fun <T : Map<*, *>> withoutClusters(rows: List<T>): List<T> {
        // With no clusters the same list instance is returned, without copying.
        if (rows.isEmpty() || rows.none(::isCluster)) return rows
        return rows.filterNot(::isCluster)
    }

    /**
     * Merges the phone's marker rows into the car's field. Car rows
     * take the phone icon for the same id; phone-only stations are
     * appended unless the car field holds clusters. User and
     * overview-vehicle rows are dropped.
     */
    fun mergePhoneWaveIntoCarField(
        car: List<Map<String, Any?>>,
        phone: List<Map<String, Any?>>,
    ): List<Map<String, Any?>> {
        val phoneStations = LinkedHashMap<String, Map<String, Any?>>()
        for (row in phone) {
            if (isCluster(row)) continue
            val id = row["id"] as? String ?: continue
            if (id == "user" || id == "ov-vehicle") continue
            // When ids repeat, the first phone row wins.
            phoneStations.putIfAbsent(id, row)
        }
        val ids = HashSet<String>()
        val merged = ArrayList<Map<String, Any?>>(car.size + phoneStations.size)
        for (row in car) {
            val id = row["id"] as? String
            if (id == "user" || id == "ov-vehicle") continue
            // Rows without a string id are kept but get no phone icon and are never matched for
            // dedupe.
            id?.let(ids::add)
            val icon =
                if (id == null) {
                    null
                } else {
                    phoneStations[id]?.get("icon")
                }
            // Copied before setting the icon so the caller's row map is not modified.
            merged.add(if (icon != null) LinkedHashMap(row).apply { put("icon", icon) } else row)
        }
        // A car field holding clusters takes no phone-only stations.
        if (car.any(::isCluster)) return merged
        for ((id, row) in phoneStations) {
            if (id !in ids) merged.add(row)
        }
        return merged
    }
}
