/*
 * Outcomes of NavPhoneSurfaceGenerationFence.admit: newer adopts, equal is current, otherwise
 * rejected.
 */
package com.velvenix.liveev.navmap

enum class NavPhoneSurfaceAdoptionDecision { ADOPT, CURRENT, REJECT }
