/*
 * Holds the channel names, method names and protocol version of the Android Auto bridge, and
 * checks the arguments of its ready handshake.
 */
package com.velvenix.liveev.car

object CarAndroidAutoWire {
    const val PROTOCOL_VERSION = 2
    const val LOCATION_CHANNEL = "liveev/android_auto_location"
    const val TRIP_CHANNEL = "liveev/android_auto_trip"
    const val BRIDGE_READY = "bridgeReady"
    const val MAP_ART = "mapArt"
    const val TEST_DRIVE = "testDrive"
    const val DESTINATION_LINK = "destinationLink"
    const val SET_VOICE_MUTED = "setVoiceMuted"
    val bridgeMethods: List<String> = listOf(MAP_ART, TEST_DRIVE, DESTINATION_LINK, SET_VOICE_MUTED)
    fun bridgeReadyIsValid(arguments: Any?): Boolean {
        val map = arguments as? Map<*, *> ?: return false
        // The list comparison checks each element in order, so a reordered, missing or extra
        // method name makes the handshake invalid.
        return CarPayloadValidators.strictLong(map["protocolVersion"]) == PROTOCOL_VERSION.toLong() &&
            map["methods"] == bridgeMethods
    }
}
