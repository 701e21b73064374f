package com.velvenix.liveev.car

// Rig navigation target; [wire] is its wire form and [next] toggles between the two.
enum class CarRigNavTarget(val wire: String) {
    SELF("self"), HOST("host");

    /**
     * Applying next twice returns the original target.
     */
    val next: CarRigNavTarget get() = if (this == SELF) HOST else SELF
}
