/*
 * Builds a grid of report tiles from the session's untyped menu map and sends at most one report
 * per screen. The lifecycle observer starts the idle timer in onCreate and cancels it in
 * onDestroy. A tile tap goes through pick, and the idle timer goes through close. close sets done,
 * cancels the timer and removes the screen. Because pick closes before sending, any later tap or
 * timer run finds done set and returns.
 */
package com.velvenix.liveev.car.screens

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.velvenix.liveev.car.CarLog
import com.velvenix.liveev.car.LiveEvCarSession

/**
 * The grid of report options from the session's report menu.
 * Each tile shows the menu's `icon` bytes (or a fallback icon) and carries
 * the family/subtype sent back to the session. Content-limit clamped and
 * one-shot: it closes on an idle timeout or on the first tap, so a report
 * is sent at most once.
 */
class CarReportScreen(
    carContext: CarContext,
    private val session: LiveEvCarSession,
    private val tappedAtMs: Long,
) : Screen(carContext) {
    /**
     * Posting to the main looper runs idleClose on the same thread as the car-app UI callbacks, so
     * it cannot interleave with pick.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by close or by onDestroy; both pick and close return early once it is true.
     */
    private var done = false
    private val idleClose = Runnable { close("idle") }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            main.postDelayed(idleClose, IDLE_CLOSE_MS)
        }
        override fun onDestroy(owner: LifecycleOwner) {
            main.removeCallbacks(idleClose)
            // Marking done on destroy stops a tap that arrives late from removing a screen that is
            // already gone.
            done = true
        }
    }

    init {
        lifecycle.addObserver(lifecycleObserver)
    }

    override fun onGetTemplate(): Template {
        val menu = session.carReportMenu
        // A missing menu, an absent or non-list items value, and non-map entries all produce an
        // empty grid rather than an error.
        val items = (menu?.get("items") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        val list = ItemList.Builder()
        // The limit applies before entries are checked, so skipped entries still use up slots.
        // With a limit of 6 and two entries lacking a subtype among the first six, only four tiles
        // appear.
        items.take(gridLimit()).forEach { option ->
            val family = option["family"] as? String ?: return@forEach
            val subtype = option["subtype"] as? String ?: return@forEach
            val title = option["title"] as? String ?: family
            val bytes = option["icon"] as? ByteArray
            // decodeByteArray returns null for bytes it cannot decode; like missing bytes, that
            // falls back to CarIcon.ALERT.
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            val icon = if (bitmap != null) {
                CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
            } else {
                CarIcon.ALERT
            }
            list.addItem(
                GridItem.Builder()
                    .setTitle(title)
                    .setImage(icon, GridItem.IMAGE_TYPE_LARGE)
                    .setOnClickListener { pick(family, subtype) }
                    .build(),
            )
        }
        return MapWithContentTemplate.Builder()
            .setContentTemplate(
                GridTemplate.Builder()
                    .setHeader(
                        Header.Builder()
                            .setTitle((menu?.get("title") as? String) ?: "Report")
                            .setStartHeaderAction(Action.BACK)
                            .build(),
                    )
                    .setSingleList(list.build())
                    .build(),
            )
            .setMapController(CarMapActions.controller(carContext, session))
            .build()
    }

    private fun pick(family: String, subtype: String) {
        if (done) return
        CarLog.i("[aa] report tapped family=$family subtype=$subtype")
        close("tap") // one-shot \u2014 close first so repeated taps can't send twice
        // tappedAtMs is the value passed when the screen was built, not the time of this tap.
        session.sendReportFromCar(family, subtype, tappedAtMs)
    }

    private fun close(reason: String) {
        if (done) return
        done = true
        main.removeCallbacks(idleClose)
        CarLog.i("[aa] report grid closed reason=$reason")
        // If another screen has been pushed on top, popping would remove that one instead, so
        // removeScreen takes out this screen by identity.
        if (screenManager.top === this) session.popScreen() else session.removeScreen(this)
    }

    /**
     * Any exception from the constraint service falls back to six tiles.
     */
    private fun gridLimit(): Int = try {
        carContext.getCarService(ConstraintManager::class.java)
            .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_GRID)
    } catch (_: Exception) {
        DEFAULT_GRID_LIMIT
    }

    companion object {
        private const val DEFAULT_GRID_LIMIT = 6
        /**
         * If no tile is picked, close("idle") runs 8000 ms after onCreate.
         */
        const val IDLE_CLOSE_MS = 8000L
    }
}
