package com.velvenix.liveev.car

/**
 * A guidance step as UI-ready spec (no android deps -> host-testable).
 */
data class CarStepSpec(
    val cue: String,
    val road: String?,
    val maneuver: CarManeuverSpec,
    val iconId: String?,
    /** raw level — the widget resolves the color */
    val level: String? = null,
    /** icon codepoint of the step glyph */
    val iconCodepoint: Int? = null,
    val levelLean: String = "right",
)
