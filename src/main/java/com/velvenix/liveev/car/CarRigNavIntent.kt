package com.velvenix.liveev.car

// Delay before the rig navigation probe fires.
object CarRigNavIntent {
    /**
     * Twenty seconds, in milliseconds.
     */
    const val DELAY_MS = 20_000L
}
