// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.common.FlutterException from the Flutter Android embedding.
package io.flutter.plugin.common

/** An error envelope decoded by [MethodCodec.decodeEnvelope]. */
class FlutterException(
    val code: String,
    message: String?,
    val details: Any?,
) : RuntimeException(message)
