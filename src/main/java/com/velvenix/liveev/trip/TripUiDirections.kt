package com.velvenix.liveev.trip

import io.flutter.plugin.common.BinaryMessenger

/** The phone's directions channel, registered on each UI engine by [LiveEvTripHost]. */
interface TripUiDirections {
    fun registerUI(messenger: BinaryMessenger)

    fun unregisterUI(messenger: BinaryMessenger)
}
