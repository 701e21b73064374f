/*
 * Holds one frame of vehicle and camera motion, pairing each position, heading, bearing, zoom and
 * pitch with its rate per second.
 */
package com.velvenix.liveev.navmap

/**
 * Every field is a var, so a sample can be updated in place.
 */
data class NavMotionRenderSample(
    var vehicleCoordinate: NavGeoPoint,
    var vehicleNorthMetersPerSecond: Double,
    var vehicleEastMetersPerSecond: Double,
    var cameraTargetCoordinate: NavGeoPoint,
    var cameraNorthMetersPerSecond: Double,
    var cameraEastMetersPerSecond: Double,
    var cameraHeading: Double,
    var cameraAngularVelocityDegreesPerSecond: Double,
    var vehicleBearing: Double,
    var vehicleAngularVelocityDegreesPerSecond: Double,
    var zoom: Double,
    var zoomVelocityPerSecond: Double,
    var pitch: Double,
    var pitchVelocityDegreesPerSecond: Double,
)
