package com.velvenix.liveev.trip

import io.flutter.plugin.common.MethodChannel

/**
 * Flutter reply adapter. `success` forwards the reply value to [onReply];
 * `error`/`notImplemented` forward `null`.
 *
 * @param onReply Invoked with the reply value.
 */
internal class ReplyResult(private val onReply: (Any?) -> Unit) : MethodChannel.Result {
    override fun success(result: Any?) = onReply(result)

    /**
     * Errors and missing handlers both arrive as null, indistinguishable from a success that
     * replied null.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        onReply(null)
    }

    override fun notImplemented() {
        onReply(null)
    }
}
