/*
 * Bundles what the car browse view shows for a radar alert: the banner, the speed against the
 * limit, and an optional camera pin.
 */
package com.velvenix.liveev.car

data class CarBrowseRadarUx(
    val banner: CarRadarBannerInfo,
    val speedKph: Int?,
    val speedLimitKph: Int?,
    val limitSource: String?,
    val over: Boolean,
    val cameraId: String?,
    val cameraLat: Double?,
    val cameraLng: Double?,
    val cameraIcon: String?,
) {
    /**
     * True only when the id, both coordinates and the icon are all non-null.
     */
    val hasPin: Boolean
        get() = cameraId != null && cameraLat != null && cameraLng != null && cameraIcon != null
}
