/*
 * Mirrors the phone's current map view into a car map driver. bind registers an observer on
 * NavServicePhoneCompanion, and each reported view replaces the previous one. A sized view is
 * attached at once; otherwise a layout listener waits for a non-zero size. Attaching feeds the
 * driver surface size, the inset-clamped safe area and a loopback messenger; detaching reverses
 * this. release unregisters and detaches.
 */
package com.velvenix.liveev.car

import android.view.View
import com.velvenix.liveev.navmap.NavMapLibreView
import com.velvenix.liveev.navmap.NavServicePhoneCompanion

/** Attaches the car map driver to the phone's current MapLibre view once that view has a size. */
internal class CarCompanionMap(
  private val driver: CarMapDriver,
  private val onAttached: (() -> Unit)? = null,
  private val onDetached: (() -> Unit)? = null,
) {
  private val observer: (NavMapLibreView?) -> Unit = { companion -> onCompanion(companion) }
  private var view: NavMapLibreView? = null
  private var layoutListener: View.OnLayoutChangeListener? = null

  fun bind() {
    NavServicePhoneCompanion.onChanged = observer
  }

  fun release() {
    // Clears the hook only while it still holds this instance's observer, so an observer bound
    // later is not removed.
    if (NavServicePhoneCompanion.onChanged === observer) {
      NavServicePhoneCompanion.onChanged = null
    }
    detach()
  }

  private fun onCompanion(companion: NavMapLibreView?) {
    // The same view reported again keeps its current attachment.
    if (companion === view) return
    detach()
    if (companion == null) return
    view = companion
    val nativeView = companion.view
    if (nativeView.width > 0 && nativeView.height > 0) {
      attach(companion)
      return
    }
    val listener =
      object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
          v: View,
          l: Int,
          t: Int,
          r: Int,
          b: Int,
          ol: Int,
          ot: Int,
          or: Int,
          ob: Int,
        ) {
          // The identity check stops a listener on a view that has since been replaced from
          // attaching it.
          if ((r - l) > 0 && (b - t) > 0 && view === companion) {
            v.removeOnLayoutChangeListener(this)
            layoutListener = null
            attach(companion)
          }
        }
      }
    layoutListener = listener
    nativeView.addOnLayoutChangeListener(listener)
  }

  private fun attach(companion: NavMapLibreView) {
    val nativeView = companion.view
    val density = nativeView.resources.displayMetrics.density
    val args = companion.creationArgsSnapshot
    // Insets come as density-independent numbers; a missing or non-numeric value counts as 0.
    val top = ((args["serviceTopInset"] as? Number)?.toFloat() ?: 0f) * density
    val bottom = ((args["serviceBottomInset"] as? Number)?.toFloat() ?: 0f) * density
    val width = nativeView.width
    val height = nativeView.height
    driver.onSurfaceSize(width, height, density)
    // Each edge stops at mid-height: with height 800 and insets of 500px, topPx is 400 and
    // bottomPx is max(300, 400) = 400.
    val topPx = top.toInt().coerceAtMost(height / 2)
    val bottomPx = (height - bottom.toInt()).coerceAtLeast(height / 2)
    val safe = CarRect(0, topPx, width, bottomPx)
    driver.onStableArea(safe)
    driver.onVisibleArea(safe)

    val messenger = CarLoopbackMessenger()
    companion.attachNativeDriver(messenger)
    driver.attach(
      messenger = messenger,
      mapRoot = nativeView,
      // Car gestures never reach the phone's own view.
      touches = null,
      motionEpochFloor = { companion.greatestMotionEpochForServiceAdmission },
      // The phone's view must not take the car surface's place as the hub's mirror sink.
      connectHub = false,
    )
    CarLog.i("[cptrip] companion map attached w=$width h=$height insets=${top.toInt()},${bottom.toInt()}")
    onAttached?.invoke()
  }

  private fun detach() {
    val companion = view ?: return
    view = null
    // A listener still waiting for layout is removed so it cannot attach after detach.
    layoutListener?.let { companion.view.removeOnLayoutChangeListener(it) }
    layoutListener = null
    onDetached?.invoke()
    driver.detach()
    companion.detachNativeDriver()
    CarLog.i("[cptrip] companion map detached")
  }
}
