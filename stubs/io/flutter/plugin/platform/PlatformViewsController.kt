// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.platform.PlatformViewsController from the Flutter Android embedding.
package io.flutter.plugin.platform

import android.content.Context
import java.nio.ByteBuffer

/**
 * Keeps an engine's platform view factories ([registry]) and the views created from them.
 *
 * With no Dart UI here, a test creates a view the way the Dart side would ask for one, through
 * [createView].
 */
class PlatformViewsController(private val context: Context) {
    /** Where factories are registered. */
    val registry = PlatformViewRegistry()

    private val views = LinkedHashMap<Int, PlatformView>()

    /**
     * Creates a view of [viewType] with [viewId] through its registered factory, in [context]
     * (the engine's context unless given).
     *
     * [creationArgs] may be an encoded ByteBuffer, which is decoded with the factory's
     * createArgsCodec (a buffer whose position is at its end is read from 0). Any other value is
     * passed through that codec (encoded, then decoded), so the factory sees what Dart would
     * send; a factory without a codec gets the value unchanged.
     *
     * @throws IllegalStateException when no factory is registered for [viewType] or a view with
     *     [viewId] already exists.
     */
    @JvmOverloads
    fun createView(
        viewType: String,
        viewId: Int,
        creationArgs: Any? = null,
        context: Context = this.context,
    ): PlatformView {
        val factory = checkNotNull(registry.getFactory(viewType)) {
            "Trying to create a platform view of unregistered type: $viewType"
        }
        check(!views.containsKey(viewId)) {
            "Trying to create an already created platform view, view id: $viewId"
        }
        val view = factory.create(context, viewId, decodeArgs(factory, creationArgs))
        views[viewId] = view
        return view
    }

    /** The view created with [viewId] and not yet disposed, or null. */
    fun findPlatformView(viewId: Int): PlatformView? = views[viewId]

    /** Disposes the view with [viewId], if there is one. */
    fun disposeView(viewId: Int) {
        views.remove(viewId)?.dispose()
    }

    /** Disposes every view; called when the engine is destroyed. */
    fun disposeAllViews() {
        for (id in views.keys.toList()) disposeView(id)
    }

    private fun decodeArgs(factory: PlatformViewFactory, args: Any?): Any? {
        val codec = factory.createArgsCodec
        if (args is ByteBuffer) {
            checkNotNull(codec) { "The factory has no createArgsCodec to decode the arguments" }
            val buffer = args.duplicate()
            if (buffer.position() > 0) buffer.flip()
            return codec.decodeMessage(buffer)
        }
        if (codec == null || args == null) return args
        val encoded = codec.encodeMessage(args) ?: return null
        encoded.flip()
        return codec.decodeMessage(encoded)
    }
}
