/*
 * Builds a NavMapLibreView for each Flutter platform-view request, first making sure MapLibre is
 * set up for the context.
 */
package com.velvenix.liveev.navmap

import android.content.Context
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import org.maplibre.android.MapLibre

internal class NavMapLibreViewFactory(
    private val messenger: BinaryMessenger,
    private val lifecycleProvider: () -> Lifecycle?,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // MapLibre must be initialised with a context before a map view is created, so this runs
        // ahead of the constructor.
        MapLibre.getInstance(context)
        return NavMapLibreView(
            context,
            viewId,
            args as? Map<*, *>,
            messenger,
            lifecycleProvider(),
        )
    }

    companion object {
        const val VIEW_TYPE: String = "liveev/nav_maplibre_view"
    }
}
