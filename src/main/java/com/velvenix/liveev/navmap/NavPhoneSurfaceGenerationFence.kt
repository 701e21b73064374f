/*
 * Holds one adopted generation that admit compares each registered generation against. admit
 * raises that generation only when it returns ADOPT, while reseat overwrites it directly.
 */
package com.velvenix.liveev.navmap

/**
 * Tracks the highest adopted surface generation; only a strictly newer positive generation is
 * adopted.
 */
class NavPhoneSurfaceGenerationFence {
    var adoptedGeneration = 0L
        private set

    fun admit(registeredGeneration: Long): NavPhoneSurfaceAdoptionDecision {
        // Zero and negative generations are always rejected; with 3 adopted, admit(5) adopts and
        // stores 5, a second admit(5) returns CURRENT, and admit(4) rejects.
        if (registeredGeneration <= 0L) return NavPhoneSurfaceAdoptionDecision.REJECT
        return when {
            registeredGeneration == adoptedGeneration -> NavPhoneSurfaceAdoptionDecision.CURRENT
            registeredGeneration > adoptedGeneration -> {
                adoptedGeneration = registeredGeneration
                NavPhoneSurfaceAdoptionDecision.ADOPT
            }
            else -> NavPhoneSurfaceAdoptionDecision.REJECT
        }
    }

    /**
     * Sets the adopted generation to [generation], also when it is lower than the current one.
     */
    fun reseat(generation: Long) {
        // Moving from 5 back to 2 lets admit(3) adopt again.
        adoptedGeneration = generation
    }
}
