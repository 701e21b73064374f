// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.platform.PlatformViewFactory from the Flutter Android embedding.
package io.flutter.plugin.platform

import android.content.Context
import io.flutter.plugin.common.MessageCodec

/**
 * Builds platform views of one type.
 *
 * @param createArgsCodec decodes the creation arguments Dart sends; null when the view takes
 *     none.
 */
abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any>?) {
    /** Builds the view with id [viewId] from the decoded creation arguments [args]. */
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}
