package com.velvenix.liveev.car

/**
 * Trip bridge port with no-op defaults.
 */
interface CarTripBridge {

  // Map art for the request; the default answers null.
  fun mapArt(request: Map<String, Any?>, onResult: (ByteArray?) -> Unit) = onResult(null)

  // Resolves a destination link to a place map; the default answers null.
  fun destinationLink(uri: String, onResult: (Map<*, *>?) -> Unit) = onResult(null)

  /**
   * Turns test-drive mode on or off. Default no-op.
   */
  fun testDrive(active: Boolean) {}

}
