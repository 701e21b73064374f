package com.velvenix.liveev.car

/**
 * A [CarStationRow] with its ranking distance. [distanceMeters] is null when no distance is known.
 */
data class CarRankedStation(val row: CarStationRow, val distanceMeters: Double?)
