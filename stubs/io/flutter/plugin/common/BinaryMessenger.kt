// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.common.BinaryMessenger from the Flutter Android embedding.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/**
 * Sends binary messages on named channels and receives them through per-channel handlers.
 *
 * Buffer convention, as with the real engine: a buffer handed to [send] or to
 * [BinaryReply.reply] is the one a codec wrote, with its position at the end of the data. A
 * buffer handed to a [BinaryMessageHandler] or received by a [BinaryReply] is ready to read,
 * with the data between position 0 and the limit.
 */
interface BinaryMessenger {
    /** Sends [message] on [channel] without waiting for a reply. */
    fun send(channel: String, message: ByteBuffer?) = send(channel, message, null)

    /** Sends [message] on [channel]; [callback] gets the reply, or null when nobody answered. */
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    /** Sets the handler for messages arriving on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    /** Handles one incoming message; must answer through [reply] exactly once. */
    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }

    /** Receives the answer to a message; null means no answer (no handler, or not implemented). */
    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }
}
