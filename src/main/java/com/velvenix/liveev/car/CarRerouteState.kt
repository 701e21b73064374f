/*
 * Enumerates four reroute states: none, rerouting, failed and offline.
 */
package com.velvenix.liveev.car

enum class CarRerouteState { NONE, REROUTING, FAILED, OFFLINE }
