package com.velvenix.liveev.car

import kotlin.math.roundToInt

/** Pure speed display logic. */
data class CarSpeedModel(
    val valueText: String,
    val limitKph: Int?,
    val over: Boolean,
    val limitSource: String?,
) {
    /**
     * Example: 10 m/s times 3.6 is 36 km/h, shown as "36". over and limitSource are only set when
     * a limit is present.
     */
    companion object {
        /** Whole km/h, or "--" when the speed is missing, not finite or negative. */
        fun valueText(speedKmh: Double?): String =
            if (speedKmh == null || !speedKmh.isFinite() || speedKmh < 0) "--"
            else speedKmh.roundToInt().toString()

        /**
         * A null pose shows "--" but still carries the guidance limit.
         */
        fun of(pose: CarServicePose?, guidance: CarGuidanceInfo?): CarSpeedModel =
            of(pose?.speedMetersPerSecond, guidance)

        /** Speed is given in m/s and shown in km/h. */
        fun of(speedMetersPerSecond: Double?, guidance: CarGuidanceInfo?): CarSpeedModel = CarSpeedModel(
            valueText = valueText(speedMetersPerSecond?.times(3.6)),
            limitKph = guidance?.speedLimitKph,
            over = guidance?.speedLimitKph != null && guidance.overSpeedLimit,
            limitSource = guidance?.speedLimitKph?.let { guidance.limitSource },
        )
    }
}
