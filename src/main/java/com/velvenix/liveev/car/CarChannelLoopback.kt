package com.velvenix.liveev.car

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

/**
 * In-process [BinaryMessenger] that keeps message handlers per channel; `send` replies
 * with null. `handlers` is inspectable so a caller can check whether a handler is left.
 */
class CarChannelLoopback : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    /**
     * Replies null at once, so a caller awaiting a reply always gets an empty answer.
     */
    override fun send(
        channel: String,
        message: ByteBuffer?,
        callback: BinaryMessenger.BinaryReply?,
    ) = callback?.reply(null) ?: Unit

    /**
     * Fire-and-forget messages are dropped.
     */
    override fun send(channel: String, message: ByteBuffer?) = Unit

    /** Passing `null` drops the channel's handler. */
    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun hasHandler(channel: String): Boolean = handlers.containsKey(channel)

    fun deliver(
        channel: String,
        message: ByteBuffer,
        reply: BinaryMessenger.BinaryReply,
    ) : Boolean {
        // With no handler the message is not delivered and `reply` is never called.
        val handler = handlers[channel] ?: return false
        handler.onMessage(message, reply)
        return true
    }

    fun clear() = handlers.clear()
}
