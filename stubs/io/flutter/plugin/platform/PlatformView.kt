// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.platform.PlatformView from the Flutter Android embedding.
package io.flutter.plugin.platform

import android.view.View

/**
 * An Android view shown inside the Flutter UI.
 *
 * [view] is a property (JVM getter `getView()`), so Kotlin implementations write
 * `override val view: View` and callers can read `platformView.view`.
 */
interface PlatformView {
    /** The view to embed. */
    val view: View?

    /** Releases the view; called once when the platform view is disposed. */
    fun dispose()
}
