package com.velvenix.liveev.car

import android.content.Context
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import com.velvenix.liveev.navmap.NavMapLibreView

/**
 * Draws the same native map the phone runs — a real [NavMapLibreView]
 * driven by in-process commands via [CarMapDriver].
 *
 * A [VirtualDisplay] is attached to the Android Auto surface; a
 * [CarMapPresentation] hosted on that virtual display shows the map.
 *
 * Overlays draw in a sibling Android `View` inside the
 * `Presentation`. Presentation callbacks and retries run on the main
 * looper.
 */
class CarMapSurfaceHost(
    private val context: Context,
    private val mapLifecycle: CarMapLifecycleOwner,
    private val driver: CarMapDriver,
    private val rtl: () -> Boolean = { false },
) : SurfaceCallback,
    CarOverlaySink {
    private var virtualDisplay: VirtualDisplay? = null
    private var presentation: CarMapPresentation? = null
    private var mapView: NavMapLibreView? = null
    private var overlay: CarMapOverlayView? = null
    private var geometry: CarSurfaceGeometry? = null

    private var overlayModel: CarOverlayModel = CarOverlayModel.HIDDEN
    private var stableArea: CarRect? = null
    private var visibleArea: CarRect? = null

    /** Container density (dp→px), from the surface the host gave us. */
    private var density: Float = 1f

    private val rebuilds = CarPresentationRebuildBudget()
    private val retry = CarPresentationRetry()
    private val main = Handler(Looper.getMainLooper())
    private val retryTask = Runnable { onRetryDue() }
    private var surfaceAttached = false
    private var destroyed = false

    init {
        // Register as the overlay sink right away; the latest model is
        // kept and applied once the Presentation's overlay `View` exists.
        driver.overlays = this
    }

    override fun render(model: CarOverlayModel) {
        overlayModel = model
        applyOverlay()
    }

    private fun applyOverlay() {
        val ov = overlay ?: return
        val g = geometry
        // Until a surface arrives there is no geometry, and a 0×0 size is passed.
        val carSafeArea = CarOverlayLayout.area(stableArea, visibleArea, g?.widthPx ?: 0, g?.heightPx ?: 0)
        ov.update(overlayModel, carSafeArea, density, rtl())
    }

    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        if (destroyed) return
        val surface = surfaceContainer.surface ?: return // no Surface yet
        val w = surfaceContainer.width
        val h = surfaceContainer.height
        val dpi = surfaceContainer.dpi
        // A zero or negative size or dpi is ignored entirely; no state changes, so a later valid
        // surface still creates the display.
        if (w <= 0 || h <= 0 || dpi <= 0) return
        CarLog.i("[aa] surface w=$w h=$h dpi=$dpi")
        // 160 dpi is Android's 1 dp = 1 px baseline; for example 240 dpi gives a density of 1.5.
        density = dpi / 160f
        driver.onSurfaceSize(w, h, density)

        val next = CarSurfaceGeometry(w, h, dpi)
        val vd = virtualDisplay
        val hasPresentation = presentation != null
        when (CarSurfacePlan.step(vd != null, hasPresentation, geometry, next)) {
            CarSurfaceStep.CREATE -> {
                val newVd =
                    context.getSystemService(DisplayManager::class.java)
                        ?.createVirtualDisplay("liveev-car-map", w, h, dpi, surface, CARMAP_DISPLAY_FLAGS) ?: return
                virtualDisplay = newVd
                showMap(newVd)
            }
            CarSurfaceStep.REBUILD -> {
                // A surface resize rebuilds the map on the same
                // virtual display.
                if (vd == null) return
                CarLog.i("[aa] surface geometry $geometry -> $next map=${presentation != null}: rebuilding the map")
                // Teardown clears the dismiss listener first, so dismissing the old Presentation
                // does not start a second rebuild on top of this one.
                tearDownMap()
                vd.resize(w, h, dpi)
                vd.surface = surface
                showMap(vd)
            }
            CarSurfaceStep.SWAP_SURFACE -> vd?.surface = surface
        }
        // Recorded only after the step ran, so the next surface call compares against what is
        // actually shown.
        geometry = next
        surfaceAttached = true
        mapLifecycle.setSurfaceAttached(true)
        applyOverlay()
    }

    /**
     * The one retry path. A refused rebuild, a thrown `show()`, or the
     * timer may call it; each becomes one bounded decision.
     */
    private fun scheduleRetry(reason: String) {
        // The retry policy decides. When it refuses, nothing is posted and the map stays down
        // until another trigger.
        if (!retry.onMapLost(destroyed, virtualDisplay != null, surfaceAttached)) return
        CarLog.i("[aa] presentation retry in ${RETRY_DELAY_MS}ms reason=$reason")
        main.postDelayed(retryTask, RETRY_DELAY_MS)
    }

    private fun onRetryDue() {
        retry.onFired()
        val vd = virtualDisplay
        // State can change during the delay: a Presentation rebuilt meanwhile, a detached surface
        // or destroy() all make this firing a no-op.
        if (destroyed || presentation != null || vd == null || !surfaceAttached) return
        if (!rebuilds.tryRebuild(SystemClock.elapsedRealtime())) {
            // Out of rebuild budget: start a new wait.
            scheduleRetry("budget")
            return
        }
        CarLog.i("[aa] presentation retry")
        showMap(vd)
    }

    /** Build `NavMapLibreView` + overlay inside a `Presentation` showing `display`. */
    private fun showMap(display: VirtualDisplay) {
        val p = CarMapPresentation(context, display.display)
        // Set before show() so a failed show tears down this instance and the dismiss identity
        // check matches it.
        presentation = p
        buildMap(p)
        // The listener captures this Presentation, so a late dismissal of a replaced one fails the
        // identity check in onPresentationDismissed and triggers nothing.
        p.setOnDismissListener { onPresentationDismissed(p) }
        try {
            p.show()
        } catch (e: RuntimeException) {
            // Treat a failed show as a map loss and use the same retry path.
            CarLog.w("[aa] presentation show failed: ${e.javaClass.simpleName}")
            // Clears presentation so onRetryDue, which bails while a Presentation exists, can
            // rebuild later.
            tearDownMap()
            scheduleRetry("showFailed")
        }
    }

    private fun tearDownMap() {
        // Stop routing driver output into the old Presentation, then
        // remove the overlay, dispose the map and dismiss the Presentation.
        driver.detach()
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
        mapView?.dispose()
        mapView = null
        val old = presentation
        presentation = null
        old?.let {
            // The listener is cleared before dismissing, so our own teardown never posts a rebuild
            // through onPresentationDismissed.
            it.setOnDismissListener(null)
            try {
                it.dismiss()
            } catch (e: Exception) {
                CarLog.w("[aa] presentation dismiss failed: ${e.message}")
            }
        }
    }

    /**
     * Android Auto can reject or reclaim a Presentation after
     * `show()` returns. The map is rebuilt once on the main thread on
     * the same VirtualDisplay, within the same budget as retries.
     */
    private fun onPresentationDismissed(p: CarMapPresentation) {
        CarLog.i("[aa] presentation dismissed")
        if (destroyed || presentation != p) return
        // The rebuild is posted rather than run inside the dismiss callback. The posted task
        // re-checks destroyed, identity and the display, because any of them can change before it
        // runs.
        main.post {
            val vd = virtualDisplay
            if (!destroyed && presentation == p && vd != null) {
                if (!rebuilds.tryRebuild(SystemClock.elapsedRealtime())) {
                    CarLog.w("[aa] presentation rebuild refused reason=budget")
                    // Tear down before scheduling, so the retry's `presentation != null` check
                    // does not skip the rebuild when the timer fires.
                    tearDownMap()
                    scheduleRetry("budget")
                    return@post
                }
                CarLog.i("[aa] presentation rebuild")
                tearDownMap()
                showMap(vd)
            }
        }
    }

    private fun buildMap(p: CarMapPresentation) {
        // An in-process loopback messenger stands in for the Flutter
        // platform channel between the driver and the map view.
        val loopback = CarLoopbackMessenger()
        val map =
            NavMapLibreView(
                context = p.context,
                viewId = CarMapDriver.VIEW_ID,
                creationParams = driver.creationArgs(),
                binaryMessenger = loopback,
                lifecycle = mapLifecycle.lifecycle,
            )
        mapView = map
        p.root.addView(
            map.view,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        driver.attach(
            messenger = loopback,
            mapRoot = map.view,
            motionEpochFloor = { map.greatestMotionEpochForServiceAdmission },
        )
        CarMapOverlayView(p.context).also { ov ->
            p.root.addView(
                ov,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            overlay = ov
        }
        applyOverlay()
    }

    override fun onVisibleAreaChanged(visibleArea: Rect) {
        val r = CarRect(visibleArea.left, visibleArea.top, visibleArea.right, visibleArea.bottom)
        this.visibleArea = r
        driver.onVisibleArea(r)
        applyOverlay()
        // The map always fills the whole container; the visible/stable
        // area only tells us where to inset the chrome, handled by the
        // overlay View's layout — not here.
    }

    override fun onStableAreaChanged(stableArea: Rect) {
        val r = CarRect(stableArea.left, stableArea.top, stableArea.right, stableArea.bottom)
        this.stableArea = r
        driver.onStableArea(r)
        applyOverlay()
    }

    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
        // The host reclaimed the surface. Stop driving it but keep the
        // map warm — a real resume may hand a fresh surface.
        CarLog.i("[aa] surface destroyed")
        // The virtual display and geometry are kept, so the next onSurfaceAvailable can plan
        // against the current map.
        surfaceAttached = false
        mapLifecycle.setSurfaceAttached(false)
        virtualDisplay?.surface = null
    }

    // ─── Direct input ───

    override fun onScroll(
        distanceX: Float,
        distanceY: Float,
    ) {
        driver.scroll(distanceX, distanceY)
    }

    override fun onFling(
        velocityX: Float,
        velocityY: Float,
    ) {
        driver.fling(velocityX, velocityY)
    }

    override fun onScale(
        focusX: Float,
        focusY: Float,
        scaleFactor: Float,
    ) {
        driver.scale(focusX, focusY, scaleFactor)
    }

    override fun onClick(
        x: Float,
        y: Float,
    ) {
        driver.click(x, y)
    }

    // ─── Teardown ───

    /** Releases the map, the virtual display and any pending retry. */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        // Drops the pending retry and any posted rebuild. Posted work that already ran is still
        // guarded by `destroyed`.
        main.removeCallbacksAndMessages(null)
        retry.cancel()
        // Unregistered before teardown so later driver renders no longer reach this host.
        driver.overlays = null
        tearDownMap()
        mapLifecycle.destroy()
        // Released only after tearDownMap has dismissed the Presentation shown on it.
        virtualDisplay?.release()
        virtualDisplay = null
        geometry = null
    }

    companion object {
        /** The virtual display shows only its own content. */
        private const val CARMAP_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY

        private const val RETRY_DELAY_MS = 10_000L
    }
}
