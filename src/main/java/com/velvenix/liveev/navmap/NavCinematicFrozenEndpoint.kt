/*
 * Keeps one camera pose and vehicle position captured together, then moves the frozen camera
 * center by the offset between the frozen vehicle and a live vehicle, leaving the rest of the pose
 * unchanged. Both translate methods return null until freeze has accepted a finite pair; clear
 * empties the state so a new pair can be frozen.
 */
package com.velvenix.liveev.navmap

internal class NavCinematicFrozenEndpoint {
    private var pose: NavGuidanceCameraPose? = null
    private var vehicle: NavGeoPoint? = null

    val frozenPose: NavGuidanceCameraPose? get() = pose
    val frozenVehicle: NavGeoPoint? get() = vehicle

    /** Freezes the first finite pose/vehicle pair; later calls keep the frozen values. */
    fun freeze(targetPose: NavGuidanceCameraPose, targetVehicle: NavGeoPoint): Boolean {
        // Once frozen, the call reports success without replacing anything, so the first accepted
        // pair stays in place.
        if (pose != null) return true
        if (!targetPose.isFinite || !targetVehicle.isFiniteNavCoordinate()) {
            return false
        }
        pose = targetPose
        vehicle = targetVehicle
        return true
    }

    fun clear() {
        pose = null
        vehicle = null
    }

    fun translatedCenterFor(liveVehicle: NavGeoPoint): NavGeoPoint? {
        val frozenPose = pose ?: return null
        val frozenVehicle = vehicle ?: return null
        if (!liveVehicle.isFiniteNavCoordinate()) return null
        val offset = navLocalMeters(frozenVehicle, liveVehicle)
        val center = navCoordinateFrom(frozenPose.center, offset.north, offset.east)
        // A non-finite shifted center yields null instead of a bad coordinate.
        return center.takeIf(NavGeoPoint::isFiniteNavCoordinate)
    }

    fun translatedPoseFor(liveVehicle: NavGeoPoint): NavGuidanceCameraPose? {
        val frozenPose = pose ?: return null
        val center = translatedCenterFor(liveVehicle) ?: return null
        return frozenPose.copy(center = center)
    }

}
