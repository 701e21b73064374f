/*
 * Builds a per-role marker look from a wire payload and tells which presentation a marker id
 * should show. Parsing lays the payload's default patch over a fixed role baseline, then lays each
 * group's own patch over that patched base.
 */
package com.velvenix.liveev.navmap

/**
 * Per-role marker presentation: a role baseline → a `default` patch → ordered id groups
 * (the first group containing an id wins). Ids in no group use the patched baseline.
 */
internal data class NavMarkerRolePresentationRule(
    val role: NavSurfaceRole,
    val durationMs: Double,
    val base: NavMarkerPresentation,
    val groups: List<NavMarkerPresentationGroup>,
) {
    /**
     * Groups are scanned in list order, so an id listed in two groups gets the earlier group's
     * presentation.
     */
    fun presentation(id: String): NavMarkerPresentation {
        for (group in groups) if (id in group.ids) return group.presentation
        return base
    }

    companion object {
        fun roleBaseline(role: NavSurfaceRole): NavMarkerPresentation = when (role) {
            NavSurfaceRole.BROWSE, NavSurfaceRole.NAV ->
                NavMarkerPresentation(scale = 1.0, opacity = 1.0, badge = "none")
            NavSurfaceRole.PLAN ->
                NavMarkerPresentation(scale = 0.9, opacity = 0.35, badge = "none")
        }

        fun parse(payload: Map<*, *>?): NavMarkerRolePresentationRule? {
            payload ?: return null
            // A missing or unknown role rejects the whole payload with null.
            val role = NavSurfaceRole.fromWire(payload["role"] as? String) ?: return null
            // For example, PLAN with a default opacity of 0.6 yields scale 0.9, opacity 0.6 and
            // badge "none".
            val base = NavMarkerPresentationDelta.parse(payload["default"])
                .appliedTo(roleBaseline(role))
            val groups = buildList {
                for (raw in payload["groups"] as? List<*> ?: emptyList<Any>()) {
                    val map = raw as? Map<*, *> ?: continue
                    val ids = (map["ids"] as? List<*>).orEmpty()
                        .filterIsInstance<String>()
                        .filter { it.isNotEmpty() }
                    // Non-string and empty ids were already dropped, so a group left with no ids
                    // is skipped.
                    if (ids.isEmpty()) continue
                    // The group map itself is read as a delta, so its scale, opacity and badge
                    // keys sit beside "ids".
                    val presentation = NavMarkerPresentationDelta.parse(map).appliedTo(base)
                    add(NavMarkerPresentationGroup(ids.toSet(), presentation))
                }
            }
            return NavMarkerRolePresentationRule(
                role = role,
                durationMs = navMorphDurationMs(payload["durationMs"], 200.0),
                base = base,
                groups = groups,
            )
        }
    }
}
