package com.velvenix.liveev.car

data class CarOverlayModel(
    val speed: CarSpeedModel? = null,
    val cameraBanner: CarCameraBannerModel? = null,
    // Current road name.
    val roadName: String? = null,
    /** The guidance arrow's center in surface pixels, or null when unknown. */
    val roadArrowCenterPx: CarPointF? = null,
    /** Bottom inset for the arrow, in dp. */
    val arrowBottomInsetDp: Double = 0.0,
) {
    companion object {
        /**
         * Every field null and the inset zero.
         */
        val HIDDEN = CarOverlayModel()
    }
}
