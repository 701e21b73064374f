// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.common.MessageCodec from the Flutter Android embedding.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/** Turns single values into binary messages and back. */
interface MessageCodec<T> {
    /** Encodes [message]; the returned buffer's position is at the end of the data. */
    fun encodeMessage(message: T?): ByteBuffer?

    /** Decodes one value, reading from the buffer's current position. */
    fun decodeMessage(message: ByteBuffer?): T?
}
