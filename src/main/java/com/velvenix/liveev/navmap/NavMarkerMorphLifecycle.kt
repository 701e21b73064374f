/*
 * Names the three stages a morphing marker can be in.
 */
package com.velvenix.liveev.navmap

internal enum class NavMarkerMorphLifecycle {
    ENTERING,
    PRESENT,
    EXITING,
}
