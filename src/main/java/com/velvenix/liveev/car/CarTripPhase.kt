/*
 * Names the stages of a car trip, from browsing through preview and guidance to ending.
 */
package com.velvenix.liveev.car

enum class CarTripPhase {
    BROWSE,
    PREVIEW_LOADING,
    PREVIEW,
    PREVIEW_FAILED,
    STARTING,
    GUIDANCE,
    ROUTE_KEPT,
    ENDING,
}
