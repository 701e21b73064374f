package com.velvenix.liveev.car

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Browse state built from station payloads: map markers, stem weights and station rows.
 */
class CarBrowseModel {
    /** Map markers from the last applied marker pass, with `dance` forced off. */
    var markers: List<Map<String, Any?>> = emptyList()
        private set
    /** Stem weights from the last applied marker pass. */
    var stems: DoubleArray = DoubleArray(0)
        private set
    /** Station rows from the last applied frame. */
    var rows: List<CarStationRow> = emptyList()
        private set
    var feed: CarStationFeed? = null
        private set

    /**
     * True once a complete, ready marker pass has been applied. A frame with
     * `snapshotComplete=false` never sets it.
     */
    var hasMarkers: Boolean = false
        private set

    /** True once any marker or row frame has replaced the rows. */
    var hasRows: Boolean = false
        private set

    /**
     * Applies a browse payload. Marker `dance` flags are always forced to false.
     */
    fun apply(payload: Any?, newestRequestSerial: Int): CarBrowseApply {
        val map = payload as? Map<*, *> ?: return CarBrowseApply.MALFORMED
        // Both checks run before any state changes, so a rejected payload leaves everything as it
        // was.
        val incomingMarkers = map["markers"] as? List<*> ?: return CarBrowseApply.MALFORMED
        val incomingFeed = parseFeed(map["stationFeed"])
        // Only a strictly older serial is stale, so an equal serial is accepted. A payload with no
        // parseable feed is never stale.
        if (incomingFeed != null && incomingFeed.requestSerial < newestRequestSerial) {
            return CarBrowseApply.STALE
        }
        val incomingRows = parseRows(map["stations"])
        // A missing flag counts as complete, and a missing feed counts as ready.
        val complete = (map["snapshotComplete"] as? Boolean) ?: true
        val markersReady = incomingFeed?.ready ?: true

        // Every accepted payload updates the feed, including its request serial.
        feed = incomingFeed
        if (!complete) {
            // Interim rows replace the row slice but never complete a marker pass.
            rows = incomingRows
            hasRows = true
            return CarBrowseApply.ROWS_ONLY
        }
        if (!markersReady) {
            // A loading frame never presents its markers and only replaces rows when it carries some.
            if (incomingRows.isNotEmpty()) {
                rows = incomingRows
                hasRows = true
            }
            return CarBrowseApply.ROWS_ONLY
        }

        // Copy each marker with its string keys only and force `dance` off.
        markers = incomingMarkers.mapNotNull { marker ->
            val wire = marker as? Map<*, *> ?: return@mapNotNull null
            val out = LinkedHashMap<String, Any?>()
            for ((key, value) in wire) {
                val name = key as? String ?: continue
                out[name] = value
            }
            // Markers without a `dance` key stay without one.
            if (out.containsKey("dance")) {
                out["dance"] = false
            }
            out
        }
        // A DoubleArray is used as-is. Non-numeric list entries are dropped, so stems can be
        // shorter than the incoming list.
        stems = when (val s = map["stems"]) {
            is DoubleArray -> s
            is List<*> -> s.mapNotNull { (it as? Number)?.toDouble() }.toDoubleArray()
            else -> DoubleArray(0)
        }
        // Rows are replaced even when the list is empty.
        rows = incomingRows
        hasMarkers = true
        hasRows = true
        return CarBrowseApply.APPLIED
    }

    /**
     * Applies only the station rows of a payload; the markers stay untouched.
     */
    fun applyRowsOnly(payload: Any?, newestRequestSerial: Int): CarBrowseApply {
        val map = payload as? Map<*, *> ?: return CarBrowseApply.MALFORMED
        if (map["markers"] !is List<*>) return CarBrowseApply.MALFORMED
        val incomingFeed = parseFeed(map["stationFeed"])
        if (incomingFeed != null && incomingFeed.requestSerial < newestRequestSerial) {
            return CarBrowseApply.STALE
        }
        val incomingRows = parseRows(map["stations"])
        // The feed is replaced even by null.
        feed = incomingFeed
        // A ready feed or no feed replaces the rows even with an empty list. A loading feed with
        // no rows keeps the old rows.
        if (incomingRows.isNotEmpty() || incomingFeed == null || incomingFeed.ready) {
            rows = incomingRows
            hasRows = true
        }
        return CarBrowseApply.ROWS_ONLY
    }

    /**
     * Rows paired with their distance from the fix. With a fix they are sorted nearest first,
     * otherwise the stored order is kept; at most [limit] rows are returned.
     */
    fun rankedRows(fixLat: Double?, fixLng: Double?, limit: Int): List<CarRankedStation> {
        val ranked = rows.map { row ->
            CarRankedStation(row, if (fixLat != null && fixLng != null) distanceMeters(fixLat, fixLng, row.lat, row.lng) else null)
        }
        val ordered = if (fixLat != null && fixLng != null) {
            // sortedBy is stable, so rows at equal distance keep their stored order.
            ranked.sortedBy { it.distanceMeters ?: Double.MAX_VALUE }
        } else {
            ranked
        }
        // A negative limit yields an empty list.
        return ordered.take(max(0, limit))
    }

    fun row(id: String): CarStationRow? = rows.firstOrNull { it.id == id }

    /**
     * Finds the row for a marker id, trying the id without its `i:` prefix first and then the id
     * as given. Returns null when no row matches.
     */
    fun rowForMarkerId(markerId: String): CarStationRow? {
        // For example, "i:abc" tries "abc" first and then "i:abc".
        val unprefixed = markerId.removePrefix("i:")
        rows.firstOrNull { it.id == unprefixed }?.let { return it }
        return rows.firstOrNull { it.id == markerId }
    }

    companion object {
        /** Default number of rows in a list. */
        const val DEFAULT_LIST_LIMIT = 6

        /** Malformed entries are skipped, never crashing. */
        fun parseRows(raw: Any?): List<CarStationRow> {
            val list = raw as? List<*> ?: return emptyList()
            val out = ArrayList<CarStationRow>(list.size)
            for (item in list) {
                val row = item as? Map<*, *> ?: continue
                val id = row["id"] as? String ?: continue
                val lat = (row["lat"] as? Number)?.toDouble() ?: continue
                val lng = (row["lng"] as? Number)?.toDouble() ?: continue
                // Rows with empty ids or NaN or infinite coordinates are skipped. Blank names and
                // rating texts become null, a non-finite kw becomes null, and verified needs a
                // literal true.
                if (id.isEmpty() || !lat.isFinite() || !lng.isFinite()) continue
                out.add(
                    CarStationRow(
                        id = id,
                        name = (row["name"] as? String)?.takeIf { it.isNotBlank() },
                        available = (row["available"] as? Number)?.toInt(),
                        total = (row["total"] as? Number)?.toInt(),
                        kw = (row["kw"] as? Number)?.toDouble()?.takeIf { it.isFinite() },
                        verified = row["verified"] == true,
                        lat = lat,
                        lng = lng,
                        ratingText = (row["ratingText"] as? String)?.takeIf { it.isNotBlank() },
                    )
                )
            }
            return out
        }

        fun parseFeed(raw: Any?): CarStationFeed? {
            val map = raw as? Map<*, *> ?: return null
            // A feed without a numeric serial counts as no feed, so its payload skips the stale
            // check. toInt truncates, so 3.9 becomes 3.
            val serial = (map["requestSerial"] as? Number)?.toInt() ?: return null
            return CarStationFeed(
                requestSerial = serial,
                state = (map["state"] as? String) ?: "unknown",
                authority = (map["authority"] as? String) ?: "none",
            )
        }

        /** Great-circle (haversine) distance in meters. */
        fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            // Mean Earth radius. One degree of latitude is about 111,195 m.
            val earthRadiusMeters = 6_371_008.8
            val latitudeDelta = (lat2 - lat1) * PI / 180.0
            val longitudeDelta = (lng2 - lng1) * PI / 180.0
            val haversine = sin(latitudeDelta / 2) * sin(latitudeDelta / 2) +
                cos(lat1 * PI / 180.0) * cos(lat2 * PI / 180.0) *
                sin(longitudeDelta / 2) * sin(longitudeDelta / 2)
            // min keeps rounding above 1 from turning asin into NaN.
            return 2 * earthRadiusMeters * asin(min(1.0, sqrt(haversine)))
        }
    }
}
