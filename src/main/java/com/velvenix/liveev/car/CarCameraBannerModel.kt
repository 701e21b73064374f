/*
 * Pairs the radar banner with the dark flag, and of gives null when guidance or its radarBanner is
 * absent.
 */
package com.velvenix.liveev.car

data class CarCameraBannerModel(
    val info: CarRadarBannerInfo,
    val dark: Boolean,
) {
    companion object {
        fun of(guidance: CarGuidanceInfo?, dark: Boolean): CarCameraBannerModel? =
            guidance?.radarBanner?.let { CarCameraBannerModel(it, dark) }
    }
}
