package com.velvenix.liveev.car

/**
 * Thread-safe union of marker icon bytes keyed by icon id, merged from
 * successive payloads.
 */
class CarIconUnion {
    private val icons = LinkedHashMap<String, ByteArray>()

    /** Merges String-keyed, non-empty byte entries; returns how many keys were new. */
    @Synchronized
    fun merge(raw: Any?): Int {
        val map = raw as? Map<*, *> ?: return 0
        var added = 0
        for ((key, value) in map) {
            val id = key as? String ?: continue
            val bytes = value as? ByteArray ?: continue
            // Empty ids and empty byte arrays are skipped and are not counted.
            if (id.isEmpty() || bytes.isEmpty()) continue
            // A re-sent key replaces the stored bytes but is not counted as added.
            if (icons.put(id, bytes) == null) added++
        }
        return added
    }

    @Synchronized
    fun snapshot(): Map<String, ByteArray> = LinkedHashMap(icons)

    @Synchronized
    fun contains(key: String): Boolean = key in icons

    val size: Int
        @Synchronized get() = icons.size

    @Synchronized
    fun clear() = icons.clear()
}
