package com.velvenix.liveev.car

import com.velvenix.liveev.car.glyphs.CarManeuverGlyphs

/**
 * Pure helpers that turn a guidance snapshot into the already-formatted
 * values the car surfaces bind.
 */
internal object CarTripMapping {
    /** Instruction lines longer than this fall back to a shorter form. */
    const val DEFAULT_CUE_CHARS = 60

    /** Floor, in seconds, for a known remaining duration. */
    const val MIN_DISPLAY_SECONDS = 60L

    /**
     * Maneuver glyph for the current step: the junction pick wins when it
     * yields one; otherwise the maneuver string maps through the table
     * below.
     */
    fun maneuver(guidance: CarGuidanceInfo?): CarManeuverSpec {
        if (guidance == null) {
            return CarManeuverSpec(0, null)
        }
        // Arrival is checked before the junction and the maneuver string, so an arrived snapshot
        // always shows the arrival glyph.
        if (guidance.arrivedAtDestination) return CarManeuverSpec(39, null)
        // The glyph id wins over the maneuver string, and spelling is normalized, so "turn-right "
        // and "TURN_RIGHT" match the same branch.
        val raw = (guidance.maneuverGlyphId ?: guidance.maneuver)
            ?.trim()?.uppercase()?.replace('-', '_')
        // An explicit roundabout-exit maneuver skips the junction pick.
        if (raw != "ROUNDABOUT_EXIT") {
            // A junction pick that returns null falls through to the string table below.
            guidance.junction?.let { junction ->
                junctionManeuver(
                    junction,
                    guidance.roundaboutExit,
                    exitTurnDegrees = guidance.maneuverRoundaboutExitTurnDegrees,
                )?.let { return it }
            }
        }
        // Exit numbers of 0 or below count as unknown and give the plain roundabout glyph.
        val roundaboutExit = guidance.roundaboutExit?.takeIf { it >= 1 }
        when (raw) {
            "DEPART" -> return CarManeuverSpec(1, null)
            "NAME_CHANGE" -> return CarManeuverSpec(2, null)
            "STRAIGHT" -> return CarManeuverSpec(36, null)
            "TURN_SLIGHT_RIGHT" -> return CarManeuverSpec(6, null)
            "TURN_RIGHT" -> return CarManeuverSpec(8, null)
            "TURN_SHARP_RIGHT" -> return CarManeuverSpec(10, null)
            "UTURN_RIGHT" -> return CarManeuverSpec(12, null)
            "TURN_SLIGHT_LEFT" -> return CarManeuverSpec(5, null)
            "TURN_LEFT" -> return CarManeuverSpec(7, null)
            "TURN_SHARP_LEFT" -> return CarManeuverSpec(9, null)
            "UTURN_LEFT" -> return CarManeuverSpec(11, null)
            "RAMP_LEFT" -> return CarManeuverSpec(23, null)
            "RAMP_RIGHT" -> return CarManeuverSpec(24, null)
            "FORK_LEFT" -> return CarManeuverSpec(25, null)
            "FORK_RIGHT" -> return CarManeuverSpec(26, null)
            "MERGE" -> return CarManeuverSpec(29, null)
            "FERRY" -> return CarManeuverSpec(37, null)
            "FERRY_TRAIN" -> return CarManeuverSpec(38, null)
            "ROUNDABOUT_EXIT" -> return CarManeuverSpec(46, null)
            "ROUNDABOUT_RIGHT",
            "ROUNDABOUT_BACK",
            "ROUNDABOUT_LEFT",
            "ROUNDABOUT_STRAIGHT",
            -> {
                // Numbered roundabout glyph when an exit number is known,
                // else the plain roundabout glyph.
                if (roundaboutExit != null) {
                    return CarManeuverSpec(34, roundaboutExit)
                }
                return CarManeuverSpec(45, null)
            }
        }
        // Unknown or missing maneuver at the destination: same glyph as arrival.
        if (guidance.isDestination) return CarManeuverSpec(39, null)
        // Glyph 0 is the result for no snapshot and for any unmatched maneuver.
        return CarManeuverSpec(0, null)
    }

    /**
     * Glyph pick for a junction. null = the junction gives no direction
     * to steer by, so the caller falls back to the maneuver string.
     */
    fun junctionManeuver(
        junction: CarJunctionInfo,
        roundaboutExit: Int?,
        exitTurnDegrees: Double?,
    ): CarManeuverSpec? {
        // A `_LEFT`/`_RIGHT` code suffix overrides the junction's side.
        val side = when {
            // The `_LEFT` check runs first, so a code matching both suffix checks reads as left.
            junction.code.endsWith("_LEFT") -> "left"
            junction.code.endsWith("_RIGHT") -> "right"
            else -> junction.side
        }
        // A missing modifier becomes "", so every `contains` check fails and the ramp helpers pick
        // their middle glyph.
        val mod = junction.osrmModifier ?: ""
        // Code prefixes are checked before kind. A ramp code without a left or right side returns
        // null here, without trying the later checks.
        if (junction.code.startsWith("RAMP_UP_")) {
            return rampUp(side, mod)
        }
        if (junction.code.startsWith("RAMP_DOWN_") || junction.code.startsWith("EXIT_")) {
            return rampDown(side, mod)
        }
        // On- and off-ramp forks only take ramp glyphs when the side is definite. Otherwise they
        // continue to the code table.
        if (
            (junction.kind == "FORK" || junction.kind == "MULTI_SPLIT") &&
            junction.osrmType == "on ramp" &&
            (side == "left" || side == "right")
        ) {
            return rampUp(side, mod)
        }
        if (
            (junction.kind == "FORK" || junction.kind == "MULTI_SPLIT") &&
            junction.osrmType == "off ramp" &&
            (side == "left" || side == "right")
        ) {
            return rampDown(side, mod)
        }
        // Exact code matches come after the ramp checks, so a code starting with `EXIT_` never
        // reaches this table.
        when (junction.code) {
            "FORK_LEFT", "STAY_ON_DECK_LEFT" -> return maneuverSpec(3)
            "FORK_RIGHT", "STAY_ON_DECK_RIGHT" -> return maneuverSpec(4)
            "FORK_MIDDLE" -> return maneuverSpec(36)
            "MERGE_LEFT" -> return maneuverSpec(27)
            "MERGE_RIGHT" -> return maneuverSpec(28)
            "MERGE" -> return maneuverSpec(29)
            "UTURN_OPENING" -> return maneuverSpec(11)
        }
        // A roundabout with no usable exit number returns null, so the caller falls back to the
        // maneuver string.
        if (junction.kind == "ROUNDABOUT") {
            // The junction's exit count first, else a usable exit number
            // from the snapshot.
            val exitNumber = junction.count ?: roundaboutExit?.takeIf { it >= 1 } ?: return null
            // With a drawable exit angle, the angled roundabout glyph.
            val entryDegrees = roundaboutExitAngle(exitTurnDegrees)
            // A missing or non-finite turn angle gives the numbered glyph without an angle.
            if (entryDegrees != null) {
                return CarManeuverSpec(
                    35,
                    exitNumber,
                    entryDegrees,
                )
            }
            return CarManeuverSpec(34, exitNumber)
        }
        // A fork with no side, or a straight side, draws the straight glyph.
        if (
            junction.kind == "FORK" &&
            (side == null || side == "straight")
        ) {
            return maneuverSpec(36)
        }
        return null
    }

    private fun maneuverSpec(glyph: Int) = CarManeuverSpec(glyph, null)

    private fun rampUp(side: String?, mod: String): CarManeuverSpec? = when (side) {
        "left" -> maneuverSpec(
            when {
                mod.contains("slight") -> 13
                mod.contains("sharp") -> 17
                else -> 15
            },
        )
        "right" -> maneuverSpec(
            when {
                mod.contains("slight") -> 14
                mod.contains("sharp") -> 18
                else -> 16
            },
        )
        else -> null
    }

    private fun rampDown(side: String?, mod: String): CarManeuverSpec? = when (side) {
        "left" -> maneuverSpec(
            if (mod.contains("slight")) 21
            else 23,
        )
        "right" -> maneuverSpec(
            if (mod.contains("slight")) 22
            else 24,
        )
        else -> null
    }

    /**
     * Drawn roundabout exit angle in degrees from the turn angle T:
     * `180 - T`, rounded and folded into 1..360 (0 reads 360).
     * null for a missing or non-finite turn angle.
     */
    fun roundaboutExitAngle(turnDegrees: Double?): Int? {
        val t = turnDegrees?.takeIf { it.isFinite() } ?: return null
        // T = 90 gives 90, T = -90 gives 270, and T = 180 gives 0, which reads 360.
        val rounded = Math.round(180.0 - t).toInt()
        // floorMod keeps the result non-negative: T = -200 gives 380, which folds to 20.
        return Math.floorMod(rounded, 360).let { if (it == 0) 360 else it }
    }

    /**
     * Junction identity for the card publish key; "" when no junction
     * is bound.
     */
    fun junctionKey(guidance: CarGuidanceInfo?): String =
        guidance?.junction?.let { ":j=${it.rungKeys}" } ?: ""

    /**
     * Maneuver image id: a junction glyph known to the catalog wins,
     * else the maneuver glyph id or the bare maneuver.
     */
    fun iconId(guidance: CarGuidanceInfo?): String? {
        // A junction glyph the catalog doesn't list falls back to the snapshot's ids.
        guidance?.junction?.glyphId?.takeIf { it in CarManeuverGlyphs.all }?.let { return it }
        return guidance?.maneuverGlyphId ?: guidance?.maneuver
    }

    /**
     * The road line under the maneuver: the junction's toward clause
     * when it offers one, else the bare road name.
     */
    fun road(guidance: CarGuidanceInfo): String? =
        guidance.junction?.let { towardLine(it) } ?: guidance.roadName

    // An inferred toward clause is marked with "≈ ".
    private fun towardLine(junction: CarJunctionInfo): String? =
        junction.towardText?.let { if (junction.towardInferred) "≈ $it" else it }

    /** The whole current step as one already-formatted value. */
    fun step(guidance: CarGuidanceInfo): CarStepSpec = CarStepSpec(
        cue = cue(guidance),
        road = road(guidance),
        maneuver = maneuver(guidance),
        iconId = iconId(guidance),
        level = guidance.junction?.level,
        iconCodepoint = guidance.maneuverGlyphCodepoint,
        levelLean = guidance.junction?.levelLean ?: "right",
    )

    /**
     * The step after the current one, from the junction's `then`: cue,
     * arrow and toward line. null when there is no `then` or it yields
     * no glyph.
     */
    fun nextStep(guidance: CarGuidanceInfo): CarStepSpec? {
        // The next step comes only from the junction's `then`, so a snapshot without a junction
        // never has one.
        val then = guidance.junction?.then ?: return null
        // The snapshot's exit number belongs to the current step, so the next step draws on its
        // own count alone.
        val maneuver = junctionManeuver(then, roundaboutExit = null, exitTurnDegrees = guidance.nextManeuverRoundaboutExitTurnDegrees) ?: return null
        // With no catalog match, iconId stays null rather than falling back to the maneuver.
        val iconId = (then.glyphId ?: then.code).takeIf { it in CarManeuverGlyphs.all }
        return CarStepSpec(
            cue = junctionCue(then, DEFAULT_CUE_CHARS),
            road = towardLine(then),
            maneuver = maneuver,
            iconId = iconId,
            level = then.level,
            levelLean = then.levelLean,
        )
    }

    /**
     * The junction's instruction line: the warning when it fits, else
     * the head when it fits, else the short form.
     */
    private fun junctionCue(junction: CarJunctionInfo, max: Int): String = junction.warning?.takeIf { it.length <= max }
        ?: if (junction.head.length <= max) junction.head else junction.short

    /**
     * Cluster-style distance: truncated whole meters under 10 m; 10 m
     * steps below 1 km; one-decimal kilometers from 1 km up. Non-finite
     * or negative input yields null.
     */
    fun distance(meters: Double?): CarDistanceSpec? {
        val checked = meters?.takeIf { it.isFinite() && it >= 0 } ?: return null
        if (checked < 1000) {
            // Worked values: 7.9 m gives 7, 994 gives 990, and 995 gives 1000.
            val value = if (checked < 10) checked.toLong().toDouble() else Math.round(checked / 10) * 10.0
            if (value < 1000) return CarDistanceSpec(value, 1) // 999.6 rounds to 1000 → use the km band
        }
        // 1234 m gives 1.2 and 995 m gives 1.0. The unit code differs from the meters band.
        return CarDistanceSpec(Math.round(checked / 100) / 10.0, 3)
    }

    /**
     * Remaining seconds, floored at [MIN_DISPLAY_SECONDS]; -1 sentinel
     * when the snapshot carries no (finite, non-negative) duration.
     */
    fun remainingSeconds(raw: Double?): Long {
        val seconds = raw?.takeIf { it.isFinite() && it >= 0 } ?: return -1
        // The floor also applies to zero: 0 s and 12 s both give 60.
        return Math.max(MIN_DISPLAY_SECONDS, Math.round(seconds))
    }

    /** Remaining route meters; 0 when missing, non-finite or negative. */
    fun remainingMeters(raw: Double?): Double = (raw?.takeIf { it.isFinite() } ?: 0.0).coerceAtLeast(0.0)

    /**
     * Wall-clock arrival instant: the given instant when it isn't in the
     * past, else now plus the remaining seconds (negative counts as 0).
     */
    fun arrivalAtMs(dartArrivalMs: Long?, remainingSeconds: Long, nowMs: Long): Long {
        // The -1 sentinel counts as 0 here, so a missing duration yields now.
        val fromRemaining = nowMs + Math.max(0L, remainingSeconds) * 1000
        // A given instant equal to now is kept.
        return dartArrivalMs?.takeIf { it >= nowMs } ?: fromRemaining
    }

    /** Delay severity → ETA tint: unknown reads default, not green. */
    fun trafficColor(severity: String?): CarTrafficColor = when (severity) {
        "light" -> CarTrafficColor.GREEN
        "medium" -> CarTrafficColor.YELLOW
        "heavy" -> CarTrafficColor.RED
        else -> CarTrafficColor.DEFAULT
    }

    /**
     * Everything estimate-shaped in one value; snapshot fields win over
     * the fallbacks.
     */
    fun estimate(
        guidance: CarGuidanceInfo?,
        fallbackMeters: Double?,
        fallbackSeconds: Double?,
        nowMs: Long,
    ): CarEstimateSpec = CarEstimateSpec(
        remainingMeters = remainingMeters(guidance?.remainingRouteMeters ?: fallbackMeters),
        remainingSeconds = remainingSeconds(guidance?.remainingDurationSeconds ?: fallbackSeconds),
        arrivalAtMs = arrivalAtMs(guidance?.arrivalAtEpochMs, remainingSeconds(guidance?.remainingDurationSeconds ?: fallbackSeconds), nowMs),
        color = trafficColor(guidance?.trafficDelaySeverity),
    )

    /**
     * Equality key for the big card: the maneuver step, the
     * display-rounded distance, ETA minutes, ETA traffic color,
     * rerouting and the junction identity.
     */
    fun cardKey(guidance: CarGuidanceInfo?, estimate: CarEstimateSpec, rerouting: Boolean): String {
        if (guidance == null) {
            // Without a snapshot, the step and distance segments are "none" and empty.
            return "none||${estimate.remainingSeconds / 60}|${estimate.color}|$rerouting"
        }
        // On arrival the distance pins to 0 instead of blanking.
        val maneuverDistance = if (guidance.arrivedAtDestination) {
            0.0
        } else {
            // With no maneuver distance, the key uses the remaining route distance.
            guidance.distanceToManeuverMeters ?: guidance.remainingRouteMeters
        }
        val d = distance(maneuverDistance)
        val s = guidance.stepIndex
        val m = guidance.maneuverGlyphId ?: guidance.maneuver
        val a = guidance.arrivedAtDestination
        // The display-rounded value is used, so raw-meter jitter within one display step keeps the
        // key unchanged.
        val t = "${d?.value}${d?.unit}"
        // Minutes use integer division, so 119 s gives 1 and the -1 sentinel gives 0. The step
        // segment stays before the first '|', which [cardStep] reads.
        return "$s:$m:$a|$t|${estimate.remainingSeconds / 60}|${estimate.color}|$rerouting${junctionKey(guidance)}"
    }

    /** The step segment of a [cardKey]. */
    fun cardStep(key: String?): String? = key?.substringBefore('|')

    /**
     * Per-maneuver ETA: the route's remaining seconds scaled by the
     * share of remaining route meters left to the next maneuver. -1
     * seconds when distances or the route estimate are unusable.
     */
    fun stepEstimate(guidance: CarGuidanceInfo, spec: CarEstimateSpec, nowMs: Long): CarStepEstimateSpec {
        // A zero or negative total is rejected, since it would divide below.
        val total = guidance.remainingRouteMeters?.takeIf { it.isFinite() && it > 0 } ?: return CarStepEstimateSpec(-1, nowMs)
        val sliced = if (guidance.arrivedAtDestination) {
            0.0
        } else {
            guidance.distanceToManeuverMeters?.takeIf { it.isFinite() && it >= 0 } ?: return CarStepEstimateSpec(-1, nowMs)
        }
        if (spec.remainingSeconds < 0) return CarStepEstimateSpec(-1, nowMs)
        // 600 s with 500 of 2000 m left gives 150 s. Clamping covers a maneuver distance larger
        // than the route.
        val secondsAway = Math.round(spec.remainingSeconds * (sliced / total).coerceIn(0.0, 1.0)).coerceIn(0, spec.remainingSeconds)
        return CarStepEstimateSpec(secondsAway, nowMs + secondsAway * 1000)
    }

    /**
     * The on-screen instruction line for a snapshot. Junction-first;
     * otherwise the first instruction variant that fits, then the last
     * non-blank variant, then the trimmed raw instruction.
     */
    fun cue(guidance: CarGuidanceInfo, maxChars: Int = DEFAULT_CUE_CHARS): String {
        // A bound junction decides the cue even when instruction variants exist.
        guidance.junction?.let { return junctionCue(it, maxChars) }
        // Variants are tried in list order. The first one within maxChars wins.
        guidance.instructionVariants
            .firstOrNull { it.length <= maxChars }
            ?.let { return it }
        // The last variant is used even when it exceeds maxChars.
        val longest = guidance.instructionVariants.lastOrNull()
        if (!longest.isNullOrBlank()) return longest
        return guidance.instruction.trim()
    }
}
