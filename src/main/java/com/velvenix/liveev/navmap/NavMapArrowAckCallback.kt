/*
 * Turns a no-argument callback into a MethodChannel result that runs it on success, error or
 * notImplemented alike.
 */
package com.velvenix.liveev.navmap

import io.flutter.plugin.common.MethodChannel

internal class NavMapArrowAckCallback(private val ack: () -> Unit) : MethodChannel.Result {
    override fun success(result: Any?) = ack()

    override fun error(code: String, message: String?, details: Any?) = ack()

    override fun notImplemented() = ack()
}
