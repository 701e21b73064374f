/*
 * Keeps a short most-recent-first list of destinations in Android shared preferences and serves it
 * to Flutter over a method channel with record, read, clear and remove calls. Each request's
 * arguments are checked strictly before storage is touched: exact key sets, version 1, bounded
 * untrimmed-free text, and finite in-range coordinates. Storage is one JSON string holding up to
 * six destinations plus up to 128 idempotency keys, and every load-modify-commit runs while
 * holding one lock. Two entries count as the same place when their IDs match, or when they lie
 * within about 50 m and have overlapping normalized labels. That rule drives replacement on
 * record, cascading removal and deduplication in readDestinations. A stored version-1 value
 * without keys is rewritten as version 2 the first time it is loaded.
 */
package com.velvenix.liveev

import android.content.Context
import android.content.SharedPreferences

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object RecentDestinationCoordinator {
    private const val CHANNEL = "liveev/recent_destinations"
    private const val PREFERENCES = "FlutterSharedPreferences"
    /**
     * The file name and the "flutter." key prefix match the layout the Flutter shared_preferences
     * plugin uses on Android.
     */
    private const val KEY = "flutter.liveev.carplay_recent_destinations.v1"
    /**
     * record trims entries past this count, and decodeRows rejects a stored array longer than it.
     */
    private const val DESTINATION_LIMIT = 6
    /**
     * Oldest keys are dropped first, and decodeCurrent rejects a stored key list longer than this.
     */
    private const val IDEMPOTENCY_LIMIT = 128
    /**
     * Serializes every load-modify-commit so that channel calls and readDestinations never
     * interleave their reads and writes.
     */
    private val lock = Any()
    /**
     * Matches decimals with at most three integer digits and at least four fractional digits, such
     * as "-33.8688", so coordinates embedded in a label are ignored when labels are compared.
     */
    private val coordinate = Regex("""-?\d{1,3}\.\d{4,}""")

    /**
     * Each branch replies exactly once: malformed_recent_destination for bad arguments,
     * recent_destination_write_failed when a commit fails, and notImplemented for unknown methods.
     */
    fun register(context: Context, messenger: BinaryMessenger) {
        val app = context.applicationContext
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "record" -> {
                    val request = parseRecord(call)
                    if (request == null) {
                        result.error("malformed_recent_destination", "Malformed recent destination request.", null)
                    } else {
                        // A repeated idempotency key returns true without writing, so a retried
                        // call still succeeds.
                        val saved = synchronized(lock) { record(app, request.first, request.second) }
                        if (saved) result.success(null)
                        else result.error("recent_destination_write_failed", "Could not persist recent destinations.", null)
                    }
                }
                "read" -> {
                    if (!isVersionOnly(call)) {
                        result.error("malformed_recent_destination", "Malformed recent destination request.", null)
                    } else {
                        // Returns the stored order as is, without the collapse that
                        // readDestinations applies.
                        val destinations = synchronized(lock) { payload(load(app).destinations) }
                        result.success(mapOf("destinations" to destinations))
                    }
                }
                "clear" -> {
                    if (!isVersionOnly(call)) {
                        result.error("malformed_recent_destination", "Malformed recent destination request.", null)
                    } else {
                        val cleared = synchronized(lock) { edit(app) { emptyList() } }
                        if (cleared) result.success(mapOf("destinations" to emptyList<Any>()))
                        else result.error("recent_destination_write_failed", "Could not persist recent destinations.", null)
                    }
                }
                "remove" -> {
                    val placeId = parseRemove(call)
                    if (placeId == null) {
                        result.error("malformed_recent_destination", "Malformed recent destination request.", null)
                    } else {
                        val destinations = synchronized(lock) {
                            // The list is reloaded only after a successful commit, so the reply
                            // matches what was persisted; null marks a failed commit.
                            if (edit(app) { removePlace(it, placeId) }) {
                                payload(load(app).destinations)
                            } else {
                                null
                            }
                        }
                        if (destinations != null) result.success(mapOf("destinations" to destinations))
                        else result.error("recent_destination_write_failed", "Could not persist recent destinations.", null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * decodeDestinationMap sets lat and lng together or leaves both null.
     */
    internal data class Destination(
        val placeId: String,
        val label: String,
        val lat: Double?,
        val lng: Double?,
    )

    private data class State(
        val destinations: MutableList<Destination>,
        val idempotencyKeys: MutableList<String>,
    )

    /**
     * True only when the arguments are a map whose sole key is version and whose value equals 1.
     */
    private fun isVersionOnly(call: MethodCall): Boolean {
        val arguments = call.arguments as? Map<*, *> ?: return false
        return arguments.keys == setOf("version") && arguments["version"].isVersionOne
    }

    private fun parseRecord(call: MethodCall): Pair<Destination, String>? {
        val arguments = call.arguments as? Map<*, *> ?: return null
        if (
            arguments.keys != setOf("version", "idempotencyKey", "destination") ||
            !arguments["version"].isVersionOne
        ) {
            return null
        }
        val key = arguments["idempotencyKey"].strictText ?: return null
        val destination = decodeDestinationMap(
            arguments["destination"] as? Map<*, *> ?: return null,
        ) ?: return null
        return destination to key
    }

    private fun parseRemove(call: MethodCall): String? {
        val arguments = call.arguments as? Map<*, *> ?: return null
        if (
            arguments.keys != setOf("version", "placeId") ||
            !arguments["version"].isVersionOne
        ) {
            return null
        }
        return arguments["placeId"].strictText
    }

    /**
     * Any Number whose double value is 1.0 passes, so both 1 and 1.0 are accepted, while the
     * string "1" is not.
     */
    private val Any?.isVersionOne: Boolean
        get() = this is Number && toDouble() == 1.0

    private val Any?.strictText: String?
        get() {
            val value = this as? String ?: return null
            // trim() != value rejects leading or trailing whitespace, so " Home" fails here rather
            // than being silently trimmed.
            if (value.isEmpty() || value.length > 256 || value.trim() != value) return null
            // Rejects C0 control characters and DEL anywhere in the text.
            if (value.any { it < ' ' || it == '\u007F' }) return null
            return value
        }

    private fun decodeDestinationMap(raw: Map<*, *>): Destination? {
        // Coordinates must come as a pair: a map with lat but no lng fails this key-set check.
        if (raw.keys != setOf("placeId", "label") && raw.keys != setOf("placeId", "label", "lat", "lng")) {
            return null
        }
        val placeId = raw["placeId"].strictText ?: return null
        val label = raw["label"].strictText ?: return null
        if (!raw.keys.contains("lat")) return Destination(placeId, label, null, null)
        val lat = raw["lat"] as? Number ?: return null
        val lng = raw["lng"] as? Number ?: return null
        val latValue = lat.toDouble()
        val lngValue = lng.toDouble()
        // NaN and infinities fail here before the range check.
        if (!latValue.isFinite() || !lngValue.isFinite()) return null
        if (latValue !in -90.0..90.0 || lngValue !in -180.0..180.0) return null
        return Destination(placeId, label, latValue, lngValue)
    }

    /**
     * Example: "Main St, -33.86880" loses the coordinate, is lowercased, and has punctuation
     * turned into spaces, giving "main st". A label made only of coordinates, such as "-33.8688,
     * 151.2093", reduces to nothing and becomes "#pin", so two dropped pins compare equal by
     * label.
     */
    internal fun labelKey(label: String): String {
        val words = label.replace(coordinate, " ")
            .lowercase(Locale.ROOT)
            .map { if (it.isLetterOrDigit()) it else ' ' }
            .joinToString("")
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        return if (words.isEmpty() && coordinate.containsMatchIn(label)) "#pin" else words
    }

    private fun samePlace(existing: Destination, candidate: Destination): Boolean {
        // A matching placeId is enough; otherwise both entries need coordinates.
        if (existing.placeId == candidate.placeId) return true
        val lat1 = existing.lat ?: return false
        val lng1 = existing.lng ?: return false
        val lat2 = candidate.lat ?: return false
        val lng2 = candidate.lng ?: return false
        // Approximate distance in metres; within 50 m and with overlapping labels counts as the same place.
        val x = (lng1 - lng2) * (kotlin.math.cos(Math.toRadians(lat1)) * 111_320.0)
        val y = (lat1 - lat2) * 111_320.0
        if (kotlin.math.sqrt(x * x + y * y) > 50.0) return false
        val left = labelKey(existing.label)
        val right = labelKey(candidate.label)
        // Containment lets "main st" match "12 main st". An empty key never matches, so labels
        // made only of punctuation are never merged by proximity.
        return left.isNotEmpty() &&
            right.isNotEmpty() &&
            (left == right || left.contains(right) || right.contains(left))
    }

    /**
     * Keeps the first entry of each place group, so in a most-recent-first list the newest entry
     * survives.
     */
    internal fun collapse(destinations: List<Destination>): List<Destination> =
        buildList {
            for (destination in destinations) {
                if (none { samePlace(it, destination) }) add(destination)
            }
        }

    /**
     * The caller holds the lock. Example: with six stored entries and a new distinct place, the
     * new place goes to the front and the old sixth entry is dropped. The key and the list are
     * committed together, so the key only sticks if the write succeeded.
     */
    private fun record(context: Context, destination: Destination, key: String): Boolean {
        val state = load(context)
        if (key in state.idempotencyKeys) return true
        state.destinations.removeAll { samePlace(it, destination) }
        state.destinations.add(0, destination)
        while (state.destinations.size > DESTINATION_LIMIT) {
            state.destinations.removeAt(state.destinations.lastIndex)
        }
        state.idempotencyKeys.add(key)
        while (state.idempotencyKeys.size > IDEMPOTENCY_LIMIT) {
            state.idempotencyKeys.removeAt(0)
        }
        return preferences(context).edit().putString(KEY, encode(state)).commit()
    }

    /**
     * Finds the first entry with the ID, then drops every entry that counts as the same place,
     * including nearby duplicates with other IDs. An unknown ID returns the input unchanged, which
     * edit treats as nothing to write.
     */
    internal fun removePlace(destinations: List<Destination>, placeId: String): List<Destination> {
        val target = destinations.firstOrNull { it.placeId == placeId } ?: return destinations
        return destinations.filterNot { samePlace(it, target) }
    }

    private fun edit(context: Context, transform: (List<Destination>) -> List<Destination>): Boolean {
        val state = load(context)
        val updated = transform(state.destinations)
        // Compares lists with data-class equality, so an unchanged list skips the write and counts
        // as success.
        if (updated == state.destinations) return true
        // Idempotency keys are carried over unchanged.
        val next = State(updated.toMutableList(), state.idempotencyKeys)
        return preferences(context).edit().putString(KEY, encode(next)).commit()
    }

    /**
     * Native-side reader, which takes the lock and removes same-place duplicates before building
     * maps.
     */
    fun readDestinations(context: Context): List<Map<String, Any>> {
        val app = context.applicationContext
        return synchronized(lock) {
            payload(collapse(load(app).destinations))
        }
    }

    private fun load(context: Context): State {
        // A missing value yields an empty state.
        val raw = preferences(context).getString(KEY, null) ?: return State(mutableListOf(), mutableListOf())
        decodeCurrent(raw)?.let { return it }
        decodeLegacy(raw)?.let { migrated ->
            return State(migrated.toMutableList(), mutableListOf()).also {
                // The migrated value is written back once, and the commit result is not checked.
                preferences(context).edit().putString(KEY, encode(it)).commit()
            }
        }
        // Unparseable or invalid data yields an empty state, which the next write overwrites.
        return State(mutableListOf(), mutableListOf())
    }

    private fun decodeLegacy(raw: String): List<Destination>? {
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // The NaN default never equals 1.0, so a missing or non-numeric version is rejected.
        if (root.keysSet() != setOf("version", "destinations") || root.optDouble("version", Double.NaN) != 1.0) return null
        return decodeRows(root.optJSONArray("destinations") ?: return null)
    }

    private fun decodeCurrent(raw: String): State? {
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        if (
            root.keysSet() != setOf("version", "destinations", "idempotencyKeys") ||
            root.optDouble("version", Double.NaN) != 2.0
        ) {
            return null
        }
        val destinations = decodeRows(root.optJSONArray("destinations") ?: return null) ?: return null
        val rows = root.optJSONArray("idempotencyKeys") ?: return null
        // A bad, duplicate or over-limit key rejects the whole stored state rather than just that
        // key.
        if (rows.length() > IDEMPOTENCY_LIMIT) return null
        val keys = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        for (offset in 0 until rows.length()) {
            val key = rows.opt(offset).strictText ?: return null
            if (!seen.add(key)) return null
            keys.add(key)
        }
        return State(destinations.toMutableList(), keys)
    }

    private fun decodeRows(rows: JSONArray): List<Destination>? {
        // Any bad row or duplicate placeId rejects the whole array; rows are never skipped.
        if (rows.length() > DESTINATION_LIMIT) return null
        val destinations = mutableListOf<Destination>()
        val placeIds = mutableSetOf<String>()
        for (offset in 0 until rows.length()) {
            val json = rows.optJSONObject(offset) ?: return null
            // Copying into a map lets stored rows go through the same validator as channel
            // arguments, and a JSON null is rejected as a non-String.
            val raw = buildMap {
                for (keyName in json.keysSet()) put(keyName, json.opt(keyName))
            }
            val destination = decodeDestinationMap(raw) ?: return null
            if (!placeIds.add(destination.placeId)) return null
            destinations.add(destination)
        }
        return destinations
    }

    private fun encode(state: State): String {
        val result = JSONObject()
        // Always writes version 2, so a migrated legacy value is read by decodeCurrent from then
        // on.
        result.put("version", 2)
        result.put("destinations", JSONArray(payload(state.destinations)))
        result.put("idempotencyKeys", JSONArray(state.idempotencyKeys))
        return result.toString()
    }

    private fun JSONObject.keysSet(): Set<String> {
        val result = mutableSetOf<String>()
        val keys = keys()
        while (keys.hasNext()) result.add(keys.next())
        return result
    }

    private fun payload(destinations: List<Destination>): List<Map<String, Any>> =
        destinations.map { destination ->
            buildMap {
                put("placeId", destination.placeId)
                put("label", destination.label)
                val latitude = destination.lat
                val longitude = destination.lng
                if (latitude != null && longitude != null) {
                    // Coordinates are written only as a pair, matching the two accepted key sets
                    // in decodeDestinationMap.
                    put("lat", latitude)
                    put("lng", longitude)
                }
            }
        }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
