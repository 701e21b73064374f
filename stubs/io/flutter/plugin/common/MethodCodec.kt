// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.common.MethodCodec from the Flutter Android embedding.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/**
 * Turns method calls and their result envelopes into binary messages and back.
 *
 * Every encode method returns a buffer whose position is at the end of the data (flip it
 * before reading it yourself). Every decode method reads from the buffer's current position.
 */
interface MethodCodec {
    fun encodeMethodCall(methodCall: MethodCall): ByteBuffer

    fun decodeMethodCall(methodCall: ByteBuffer): MethodCall

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer

    fun encodeErrorEnvelope(
        errorCode: String,
        errorMessage: String?,
        errorDetails: Any?,
    ): ByteBuffer

    /**
     * Returns the value of a success envelope.
     *
     * @throws FlutterException for an error envelope.
     */
    fun decodeEnvelope(envelope: ByteBuffer): Any?
}
