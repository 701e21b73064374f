/*
 * Bundles three independent stop-envelope flags; data-class equality compares all three.
 */
package com.velvenix.liveev.navmap

internal data class NavContinuityStopEnvelopeDecision(
    val usesPoseOwnershipEnvelope: Boolean,
    val startsConfirmedStop: Boolean,
    val startsNewOwnershipEpisode: Boolean
)
