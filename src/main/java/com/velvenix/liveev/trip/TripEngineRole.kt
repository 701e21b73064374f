package com.velvenix.liveev.trip

/**
 * The singular coordinator roles.
 * @property wire Wire value of the role.
 */
enum class TripEngineRole(val wire: String) {
    /**
     * Wire strings are the external values, so renaming a constant leaves them unchanged.
     */
    UI("ui"),
    HEADLESS("headless"),
}
