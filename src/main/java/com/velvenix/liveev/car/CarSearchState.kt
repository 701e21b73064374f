package com.velvenix.liveev.car

/** Render state for the search surface. */
enum class CarSearchState { IDLE, TOO_SHORT, DEFERRED, LOADING, RESULTS, EMPTY, FAILED }
