// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.common.StandardMethodCodec from the Flutter Android embedding.
package io.flutter.plugin.common

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A [MethodCodec] built on [StandardMessageCodec].
 *
 * A method call is the method name followed by the arguments. An envelope starts with one
 * byte: 0 for success, followed by the result; 1 for an error, followed by the code, the
 * message and the details.
 */
class StandardMethodCodec(
    private val messageCodec: StandardMessageCodec = StandardMessageCodec.INSTANCE,
) : MethodCodec {
    override fun encodeMethodCall(methodCall: MethodCall): ByteBuffer =
        StandardMessageCodec.encode {
            messageCodec.writeValue(it, methodCall.method)
            messageCodec.writeValue(it, methodCall.arguments)
        }

    override fun decodeMethodCall(methodCall: ByteBuffer): MethodCall {
        methodCall.order(ByteOrder.BIG_ENDIAN)
        val method = messageCodec.readValue(methodCall)
        val arguments = messageCodec.readValue(methodCall)
        if (method is String && !methodCall.hasRemaining()) return MethodCall(method, arguments)
        throw IllegalArgumentException("Method call corrupted")
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer =
        StandardMessageCodec.encode {
            it.writeByte(SUCCESS)
            messageCodec.writeValue(it, result)
        }

    override fun encodeErrorEnvelope(
        errorCode: String,
        errorMessage: String?,
        errorDetails: Any?,
    ): ByteBuffer =
        StandardMessageCodec.encode {
            it.writeByte(ERROR)
            messageCodec.writeValue(it, errorCode)
            messageCodec.writeValue(it, errorMessage)
            messageCodec.writeValue(it, errorDetails)
        }

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        envelope.order(ByteOrder.BIG_ENDIAN)
        when (envelope.get().toInt()) {
            SUCCESS -> {
                val result = messageCodec.readValue(envelope)
                if (!envelope.hasRemaining()) return result
            }
            ERROR -> {
                val code = messageCodec.readValue(envelope)
                val message = messageCodec.readValue(envelope)
                val details = messageCodec.readValue(envelope)
                if (code is String && (message == null || message is String) &&
                    !envelope.hasRemaining()
                ) {
                    throw FlutterException(code, message as String?, details)
                }
            }
        }
        throw IllegalArgumentException("Envelope corrupted")
    }

    companion object {
        /** The shared codec. */
        @JvmField
        val INSTANCE = StandardMethodCodec(StandardMessageCodec.INSTANCE)

        private const val SUCCESS = 0
        private const val ERROR = 1
    }
}
