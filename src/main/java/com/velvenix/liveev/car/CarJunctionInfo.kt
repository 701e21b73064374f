package com.velvenix.liveev.car

import com.velvenix.liveev.navmap.NavJunctionLevelGlyph

/**
 * A validated junction decision of the guidance snapshot (built by
 * [CarPayloadValidators.parseJunction], read by [CarTripMapping]).
 */
data class CarJunctionInfo(
    val kind: String,
    /** Upper-cased junction code, e.g. FORK_LEFT. */
    val code: String,
    /** The sign's rungs; the head alone when the payload names none. */
    val rungKeys: List<String>,
    val head: String,
    /** Short form of the head; the head itself when none is given. */
    val short: String,
    val towardText: String?,
    /** True when the toward clause was inferred rather than signed. */
    val towardInferred: Boolean,
    /** up, down or deck. */
    val level: String?,
    val warning: String?,
    val glyphId: String?,
    val side: String?,
    val osrmType: String?,
    val osrmModifier: String?,
    /** Exit count of a roundabout, 1 or more. */
    val count: Int?,
    /** The decision after this one; only one level deep. */
    val then: CarJunctionInfo?,
) {
    /** Which fork the route takes, for the level glyph: left or right. */
    val levelLean: String get() = NavJunctionLevelGlyph.lean(listOf(glyphId, code), side)
}
