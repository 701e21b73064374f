/*
 * A named endpoint that attaches to and detaches from a Flutter BinaryMessenger.
 */
package com.velvenix.liveev.car

import io.flutter.plugin.common.BinaryMessenger

interface CarEngineEndpoint {
    val endpointName: String

    fun register(messenger: BinaryMessenger)

    fun unregister(messenger: BinaryMessenger)
}
