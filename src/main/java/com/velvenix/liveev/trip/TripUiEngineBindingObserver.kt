package com.velvenix.liveev.trip

/** Told which UI engine is the newest live one; null when no UI engine is left. */
interface TripUiEngineBindingObserver {
    fun tripUiEngineBound(registration: TripEngineRegistration?)
}
