/*
 * Turns an untyped update payload into a NavMarkerUpdatePlan. parse checks the optional add, morph
 * and remove keys in that order and sends the add and morph lists through absorb, which fills its
 * id list and the per-id delta and icon maps. Any present key with the wrong shape rejects the
 * whole payload, and durationMs falls back to 200 when it is absent, negative or not finite.
 */
package com.velvenix.liveev.navmap

/**
 * The marker add/morph/remove instructions of an update payload.
 * `parse` returns `null` when the payload is missing, malformed, or carries none of
 * `add`, `morph` or `remove`.
 */
internal data class NavMarkerUpdatePlan(
    val addIds: List<String> = emptyList(),
    val removeIds: List<String> = emptyList(),
    val morphIds: List<String> = emptyList(),
    val deltas: Map<String, NavMarkerPresentationDelta> = emptyMap(),
    val icons: Map<String, String> = emptyMap(),
    val durationMs: Double = 200.0,
) {
    companion object {
        fun parse(payload: Map<*, *>?): NavMarkerUpdatePlan? {
            if (payload == null) return null
            val addIds = ArrayList<String>()
            val morphIds = ArrayList<String>()
            var removeIds: List<String> = emptyList()
            val deltaMap = HashMap<String, NavMarkerPresentationDelta>()
            val iconMap = HashMap<String, String>()
            var hasInstruction = false

            if (payload.containsKey("add")) {
                // The delta and icon maps are shared by add and morph, so an id in both gets
                // merged deltas, and a morph icon overwrites its add icon.
                if (!absorb(deltaMap, iconMap, payload["add"], addIds)) return null
                hasInstruction = true
            }
            if (payload.containsKey("morph")) {
                if (!absorb(deltaMap, iconMap, payload["morph"], morphIds)) return null
                hasInstruction = true
            }
            if (payload.containsKey("remove")) {
                val rawRemove = payload["remove"] as? List<*> ?: return null
                // One non-string entry rejects the payload, but empty strings are only dropped, so
                // ["a", ""] gives ["a"].
                if (rawRemove.any { it !is String }) return null
                removeIds = rawRemove.filterIsInstance<String>().filter { it.isNotEmpty() }
                hasInstruction = true
            }

            // An empty add, morph or remove list still counts as an instruction.
            if (!hasInstruction) return null
            return NavMarkerUpdatePlan(
                addIds = addIds,
                removeIds = removeIds,
                morphIds = morphIds,
                deltas = deltaMap,
                icons = iconMap,
                durationMs = navMorphDurationMs(payload["durationMs"], 200.0),
            )
        }

        private fun absorb(
            deltas: HashMap<String, NavMarkerPresentationDelta>,
            icons: HashMap<String, String>,
            raw: Any?,
            ids: ArrayList<String>,
        ): Boolean {
            val list = raw as? List<*> ?: return false
            if (list.any { it !is Map<*, *> }) return false
            for (entry in list) {
                val item = entry as? Map<*, *> ?: continue
                // "mid" wins over "id". Entries with neither, or with an empty one, are skipped
                // without failing.
                val id = (item["mid"] as? String) ?: (item["id"] as? String)
                if (id.isNullOrEmpty()) continue
                // Duplicate ids are kept, once per entry.
                ids.add(id)
                val delta = NavMarkerPresentationDelta.parse(item)
                if (!delta.isEmpty) {
                    // Repeated non-empty deltas for one id are folded together with merging,
                    // starting from a default delta.
                    val existing = deltas[id] ?: NavMarkerPresentationDelta()
                    deltas[id] = existing.merging(delta)
                }
                val icon = (item["icon"] as? String)?.takeIf { it.isNotEmpty() }
                if (icon != null) icons[id] = icon
            }
            return true
        }
    }
}
