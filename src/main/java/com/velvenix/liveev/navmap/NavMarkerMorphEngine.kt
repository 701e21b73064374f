package com.velvenix.liveev.navmap

/**
 * The animation engine proper. State is per-id: a current scale/opacity [NavMorphWindow], a
 * lifecycle, the presentation delta, a badge, an active icon-crossfade window and a size pulse.
 *
 * Overlapping animations retarget from the current interpolated value so motion stays continuous;
 * a removed marker scales to zero as an `EXITING` record reported by [finishedExits].
 */
internal class NavMarkerMorphEngine {
    data class State(
        val scale: NavMorphWindow = NavMorphWindow.settled(1.0),
        val opacity: NavMorphWindow = NavMorphWindow.settled(1.0),
        val lifecycle: NavMarkerMorphLifecycle = NavMarkerMorphLifecycle.PRESENT,
        val delta: NavMarkerPresentationDelta = NavMarkerPresentationDelta(),
        val badge: String = "none",
        /** Icon crossfading alongside the change; null once the crossfade has settled. */
        val ghostIcon: String? = null,
        val ghostWindow: NavMorphWindow = NavMorphWindow.settled(0.0),
        /** Per-marker size pulse — present only while a pulse is active. */
        val pulseStartMs: Double = 0.0,
        val pulseDurationMs: Double = 0.0,
    )

    /**
     * Insertion order is kept, so the key sets read in the order markers were first tracked.
     */
    private val states = LinkedHashMap<String, State>()
    var rule: NavMarkerRolePresentationRule? = null
        private set

    /** Counters of what animated. */
    var addCount: Int = 0; private set
    var removeCount: Int = 0; private set
    var morphCount: Int = 0; private set
    /** The shared presentation used for ids the rule doesn't name. */
    var baseline: NavMarkerPresentation = NavMarkerPresentation()
        private set

    /** Whether any write-relevant visual state changed since the last [stepFrame]. */
    private var writePending: Boolean = false

    fun lifecycle(id: String): NavMarkerMorphLifecycle? = states[id]?.lifecycle
    fun badge(id: String): String = states[id]?.badge ?: "none"
    fun target(id: String): NavMarkerPresentation {
        val base = rule?.presentation(id) ?: baseline
        // An empty delta is skipped and the rule or baseline is returned unchanged.
        states[id]?.delta?.takeIf { !it.isEmpty }?.let { return it.appliedTo(base) }
        return base
    }

    val trackedIds: Set<String> get() = states.keys.toSet()

    /** Ids the engine is keeping present (everything not exiting). Used to classify a diff. */
    val retainedIds: Set<String> get() = states.filterValues { it.lifecycle != NavMarkerMorphLifecycle.EXITING }.keys.toSet()
    val exitingIds: Set<String> get() = states.filterValues { it.lifecycle == NavMarkerMorphLifecycle.EXITING }.keys.toSet()

    /**
     * Seed the state for a freshly-built marker set WITHOUT animating. With [growDurationMs] > 0,
     * [growIds] start at scale 0 and grow in; all others start settled. Drops anything not in [ids],
     * incl. exiting.
     */
    fun seed(
        ids: List<String>,
        nowMs: Double,
        growIds: Set<String> = emptySet(),
        growDurationMs: Double = 0.0,
    ) {
        val keep = HashSet<String>()
        for (id in ids) {
            // An empty id is never tracked and is dropped by the retainAll below if it was.
            if (id.isEmpty()) continue
            keep += id
            if (id !in states) {
                // No state exists yet for this id, so this resolves from the rule or baseline
                // without any delta.
                val pres = target(id)
                // A marker whose target scale is 0 is never grown; it starts settled at 0.
                val grow = growDurationMs > 0.0 && id in growIds && pres.scale > 0.0
                states[id] = State(
                    scale = if (grow) NavMorphWindow(0.0, pres.scale, nowMs, growDurationMs)
                    else NavMorphWindow.settled(pres.scale),
                    opacity = NavMorphWindow.settled(pres.opacity),
                    lifecycle = NavMarkerMorphLifecycle.PRESENT,
                    badge = pres.badge,
                )
            }
        }
        // Ids not in the list are dropped here, exiting ones included, so they never surface in
        // finishedExits.
        states.keys.retainAll(keep)
        writePending = true
    }

    /**
     * Apply an update plan as a diff against what's currently tracked. Added ids ease in from scale 0;
     * morphed ids merge their delta and retarget (pulsing when their icon changed); removed ids scale
     * to 0 and keep a terminal `EXITING` record until [finishedExits].
     */
    fun applyUpdate(plan: NavMarkerUpdatePlan, nowMs: Double): NavMarkerDiffOutcome {
        // Classification uses the sets as they were before this update, so an exiting id that is
        // added again is counted as morphed and revived below rather than rebuilt from scale 0.
        val outcome = classify(plan, retainedIds, exitingIds)
        for (id in outcome.added) {
            // The state is stored with the plan's delta before target(id) is read, because target
            // applies only the delta already in states; resolving first would drop the plan's
            // delta.
            states[id] = State(
                scale = NavMorphWindow.settled(0.0),
                opacity = NavMorphWindow.settled(0.0),
                lifecycle = NavMarkerMorphLifecycle.ENTERING,
                delta = plan.deltas[id] ?: NavMarkerPresentationDelta(),
            )
            val pres = target(id)
            states[id] = states.getValue(id).copy(
                scale = NavMorphWindow(0.0, pres.scale, nowMs, plan.durationMs),
                opacity = NavMorphWindow(0.0, pres.opacity, nowMs, plan.durationMs),
                badge = pres.badge,
            )
        }
        for (id in outcome.morphed) {
            val current = states[id] ?: continue
            val incoming = plan.deltas[id]
            val merged = if (incoming == null || incoming.isEmpty) current.delta else current.delta.merging(incoming)
            // Forcing PRESENT is what revives an exiting marker; retarget then grows it back from
            // its current shrinking scale, not from 0.
            states[id] = current.copy(lifecycle = NavMarkerMorphLifecycle.PRESENT, delta = merged)
            retarget(id, target(id), plan.durationMs, nowMs) // badge + visual move to the merged target
            // Only markers whose icon changed get the 120 ms pulse.
            if (id in plan.icons) pulse(id, nowMs, 120.0)
        }
        for (id in outcome.removed) {
            // The badge and delta are kept while the marker shrinks out.
            val current = states[id] ?: continue
            states[id] = current.copy(
                scale = current.scale.retargeted(0.0, nowMs, plan.durationMs),
                opacity = current.opacity.retargeted(0.0, nowMs, plan.durationMs),
                lifecycle = NavMarkerMorphLifecycle.EXITING,
            )
        }
        // Ignored ids are not counted.
        addCount += outcome.added.size
        removeCount += outcome.removed.size
        morphCount += outcome.morphed.size
        writePending = true
        return outcome
    }

    /**
     * Switch the active [rule] and interpolate every retained marker to its newly-resolved target over
     * the rule's duration. Markers absent from [rule] fall back to [baseline], so toggling the rule
     * keeps markers visible while recolouring/resizing them. Returns the number of markers whose
     * presentation changed.
     */
    fun applyRolePresentation(incoming: NavMarkerRolePresentationRule, nowMs: Double): Int {
        rule = incoming
        var changed = 0
        for (id in states.keys.toList()) {
            val current = states[id] ?: continue
            // The rule supersedes any merged delta this marker carried over.
            states[id] = current.copy(delta = NavMarkerPresentationDelta())
            if (current.lifecycle == NavMarkerMorphLifecycle.EXITING) continue
            if (retarget(id, target(id), incoming.durationMs, nowMs)) changed++
        }
        morphCount += changed
        writePending = true
        return changed
    }

    /**
     * Adopt a new fallback [presentation] for markers the rule does not name and interpolate every
     * retained marker toward its target over [durationMs]; markers the rule does name are
     * re-interpolated too (the rule wins their target). Ids in [order] start [staggerMs] apart.
     */
    fun setBaseline(
        presentation: NavMarkerPresentation,
        durationMs: Double,
        nowMs: Double,
        order: List<String> = emptyList(),
        staggerMs: Double = 0.0,
    ): Int {
        baseline = presentation
        // Each id in order is delayed by its index times staggerMs, e.g. staggerMs 40 and order
        // [a, b, c] gives 0, 40 and 80 ms. Ids not in order start at once, and a repeated id keeps
        // its last index.
        val stagger = if (staggerMs > 0.0) order.withIndex().associate { (i, id) -> id to i * staggerMs } else emptyMap()
        var changed = 0
        for (id in states.keys.toList()) {
            val current = states[id] ?: continue
            states[id] = current.copy(delta = NavMarkerPresentationDelta())
            if (current.lifecycle == NavMarkerMorphLifecycle.EXITING) continue
            if (retarget(id, target(id), durationMs, nowMs, startDelayMs = stagger[id] ?: 0.0)) changed++
        }
        morphCount += changed
        writePending = true
        return changed
    }

    /** Replace the fallback presentation without animating any marker. */
    fun adoptBaseline(presentation: NavMarkerPresentation) {
        // An equal presentation returns early so no frame write is requested.
        if (baseline == presentation) return
        baseline = presentation
        writePending = true
    }

    /**
     * Icon crossfade: the previous icon [fromIcon] fades out in place over [durationMs], with a brief
     * size pulse.
     */
    fun enrolIconCrossfade(id: String, fromIcon: String, nowMs: Double, durationMs: Double = 120.0) {
        val current = states[id] ?: return
        // A zero or negative duration leaves the marker unchanged: no ghost icon, no pulse and no
        // count.
        if (durationMs <= 0.0) return
        states[id] = current.copy(
            ghostIcon = fromIcon,
            ghostWindow = NavMorphWindow(1.0, 0.0, nowMs, durationMs),
        )
        pulse(id, nowMs, durationMs)
        morphCount++
        writePending = true
    }

    /**
     * Size pulse (scale 1 → up to 1.15 → 1) — [pulseFactor] is applied on top of the resolved scale
     * when [scale] reads the marker. No-ops for unknown/zero-duration markers.
     */
    fun pulse(id: String, nowMs: Double, durationMs: Double) {
        val current = states[id] ?: return
        if (durationMs <= 0.0) return
        states[id] = current.copy(pulseStartMs = nowMs, pulseDurationMs = durationMs)
        writePending = true
    }

    /** The still-fading previous icon + opacity, or null once the crossfade has settled. */
    fun crossfade(id: String, nowMs: Double): Pair<String, Double>? {
        val current = states[id] ?: return null
        val icon = current.ghostIcon ?: return null
        if (!current.ghostWindow.isActive(nowMs)) return null
        return icon to current.ghostWindow.value(nowMs).coerceIn(0.0, 1.0)
    }

    /** Interpolated marker scale at [nowMs] (0 for an entering marker at t=0 — the grow-in). */
    fun scale(id: String, nowMs: Double): Double {
        // An untracked id reads as full size, as opacity does below.
        val base = states[id]?.scale?.value(nowMs) ?: return 1.0
        // The clamp keeps the pulsed scale from going below 0.
        return (base * pulseFactor(id, nowMs)).coerceAtLeast(0.0)
    }

    /** The active size pulse's multiplier (≥ 1) at [nowMs]; 1 outside a pulse. */
    fun pulseFactor(id: String, nowMs: Double): Double {
        val current = states[id] ?: return 1.0
        val duration = current.pulseDurationMs
        if (duration <= 0.0) return 1.0
        val p = (nowMs - current.pulseStartMs) / duration
        // The pulse runs only strictly inside its window; NaN or infinite progress leaves the
        // scale untouched. At p = 0.5 the factor peaks at 1.15, at p = 0.25 it is about 1.106.
        if (!p.isFinite() || p <= 0.0 || p >= 1.0) return 1.0
        return 1.0 + 0.15 * kotlin.math.sin(p * Math.PI)
    }

    /** Interpolated marker opacity at [nowMs] (clamped to [0, 1]). */
    fun opacity(id: String, nowMs: Double): Double =
        states[id]?.opacity?.value(nowMs)?.coerceIn(0.0, 1.0) ?: 1.0

    /**
     * Advance one frame. Returns the dirty flag: true when something visual is still animating
     * or something changed since the last call. Once settled, also clears ghost icons and stale
     * pulses so a quiet marker returns to its plain resting sprite.
     */
    fun stepFrame(nowMs: Double): Boolean {
        // Keeping the flag set while anything animates makes the first call after everything
        // settles still return true, so the resting frame is written once more before the engine
        // goes quiet.
        val active = isActive(nowMs)
        val wrote = active || writePending
        writePending = active
        // Ghost icons and pulses are cleared only when no marker is animating at all, so a marker
        // may keep a spent pulse until the whole map is still.
        if (!active) {
            for (id in states.keys.toList()) {
                val current = states[id] ?: continue
                if (current.ghostIcon != null || current.pulseDurationMs > 0.0) {
                    states[id] = current.copy(
                        ghostIcon = null,
                        ghostWindow = NavMorphWindow.settled(0.0),
                        pulseDurationMs = 0.0,
                    )
                }
            }
        }
        return wrote
    }

    /** True while any marker still has an interpolation or pulse running. */
    fun isActive(nowMs: Double): Boolean = states.values.any {
        it.scale.isActive(nowMs) || it.opacity.isActive(nowMs) || it.ghostWindow.isActive(nowMs)
            || (it.pulseDurationMs > 0.0 && nowMs < it.pulseStartMs + it.pulseDurationMs)
    }

    /** Exiting markers whose shrink has finished, sorted; callers reap these via [drop]. */
    fun finishedExits(nowMs: Double): List<String> = states
        .filterValues { it.lifecycle == NavMarkerMorphLifecycle.EXITING && !it.scale.isActive(nowMs) }
        .keys.sorted()

    fun drop(ids: List<String>) {
        // An empty list returns before setting the write flag.
        if (ids.isEmpty()) return
        for (id in ids) states.remove(id)
        writePending = true
    }

    fun markWritePending() {
        writePending = true
    }

    /** Forget all markers, the rule and the baseline. */
    fun resetPresentation() {
        states.clear()
        rule = null
        baseline = NavMarkerPresentation()
        writePending = true
    }

    /**
     * Retarget `id`'s channels from their current eased values and take the target's badge.
     * Returns whether scale or opacity actually differ from the new target.
     */
    private fun retarget(
        id: String,
        pres: NavMarkerPresentation,
        durationMs: Double,
        nowMs: Double,
        startDelayMs: Double = 0.0,
    ): Boolean {
        val current = states[id] ?: return false
        // Both the current value and the window's destination are compared, so a marker already
        // sitting on the new value but still heading elsewhere counts as changed; 1e-9 absorbs
        // rounding.
        val changed = kotlin.math.abs(current.scale.value(nowMs) - pres.scale) > 1e-9 ||
            kotlin.math.abs(current.scale.to - pres.scale) > 1e-9 ||
            kotlin.math.abs(current.opacity.value(nowMs) - pres.opacity) > 1e-9 ||
            kotlin.math.abs(current.opacity.to - pres.opacity) > 1e-9
        states[id] = current.copy(
            scale = current.scale.retargeted(pres.scale, nowMs, durationMs, startDelayMs),
            opacity = current.opacity.retargeted(pres.opacity, nowMs, durationMs, startDelayMs),
            badge = pres.badge,
        )
        return changed
    }

    companion object {
        /**
         * Classify a plan against the ids currently tracked. Each id is classified once, by the first
         * list naming it (adds, then morphs, then removes). An id is:
         *  - ADDED if it is added and new (not retained and not exiting);
         *  - MORPHED if it is added or morphed while already retained or exiting;
         *  - REMOVED if it is removed while retained;
         *  - otherwise IGNORED (e.g. a morph for an unknown id or a remove for an exiting one).
         * Pure — reused by [applyUpdate].
         */
        fun classify(plan: NavMarkerUpdatePlan, retained: Set<String>, exiting: Set<String>): NavMarkerDiffOutcome {
            val added = ArrayList<String>()
            val removed = ArrayList<String>()
            val morphed = ArrayList<String>()
            val ignored = ArrayList<String>()
            val classified = HashSet<String>()
            for (id in plan.addIds) {
                // The first list naming an id wins; repeats, even within one list, are skipped
                // without being reported as ignored.
                if (!classified.add(id)) continue
                if (id !in retained && id !in exiting) added += id else morphed += id
            }
            for (id in plan.morphIds) {
                if (!classified.add(id)) continue
                if (id in retained || id in exiting) morphed += id else ignored += id
            }
            for (id in plan.removeIds) {
                if (!classified.add(id)) continue
                // A remove for an already exiting id is ignored, so its running shrink is not
                // restarted.
                if (id in retained) removed += id else ignored += id
            }
            return NavMarkerDiffOutcome(added, removed, morphed, ignored)
        }
    }
}
