/*
 * Wraps an optional completion as a MethodChannel result. Errors and notImplemented both pass
 * null, so they look like a null success.
 */
package com.velvenix.liveev.navmap

import io.flutter.plugin.common.MethodChannel

internal class NavMapInvokeResult(private val completion: ((Any?) -> Unit)?) : MethodChannel.Result {
    override fun success(result: Any?) = completion?.invoke(result) ?: Unit

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        completion?.invoke(null) ?: Unit

    override fun notImplemented() = completion?.invoke(null) ?: Unit
}
