package com.velvenix.liveev.car

/** Values shown in the car's radar banner. */
data class CarRadarBannerInfo(
    val id: String,
    val meters: Double?,
    val isMobile: Boolean,
    val title: String,
    val countText: String,
    val limitText: String?,
    val rtl: Boolean,
)
