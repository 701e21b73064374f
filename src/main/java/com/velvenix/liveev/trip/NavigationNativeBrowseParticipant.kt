package com.velvenix.liveev.trip

/**
 * Suspends/resumes the native browse participant for a custody token; each call returns whether
 * it took effect.
 */
interface NavigationNativeBrowseParticipant {
    /**
     * Both calls key on the custody token; false means no effect.
     */
    fun navigationLocationCustodySuspendBrowse(token: String): Boolean
    fun navigationLocationCustodyResumeBrowse(token: String): Boolean
}
