/*
 * Shows and clears one navigation notification, both on the phone and in the car through its
 * extender. The constructor sets up the channel, so it must run before any post. After that, show
 * and cancel share the shown flag. Each call also updates the notification that the trip location
 * service keeps. Both methods use the same notification id, so every post replaces the one before
 * it rather than adding another.
 */
package com.velvenix.liveev.car

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.car.app.notification.CarAppExtender
import androidx.car.app.notification.CarPendingIntent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.velvenix.liveev.R
import com.velvenix.liveev.trip.TripLocationService

/**
 * Posts the ongoing navigation notification, carrying a [CarAppExtender], on its own channel
 * ([CHANNEL_ID]). A refused post ([SecurityException]) is logged and otherwise ignored.
 */
class CarAndroidNavigationNotifier(
    context: Context,
    private val channelName: String,
) : CarNavigationNotifier {
    private val app = context.applicationContext
    private val manager = NotificationManagerCompat.from(app)
    /**
     * Set only after a successful notify. It decides whether show logs, and whether cancel has
     * anything to undo.
     */
    private var shown = false

    init {
        // Drop the retired channel before creating the current one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is low importance and makes no sound or vibration. How urgent each post
            // is gets set in the car extender instead.
            val channel = NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW).apply {
                setSound(null, null)
                enableVibration(false)
            }
            val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.deleteNotificationChannel(RETIRED_CHANNEL_ID)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * With alert true, the car importance is high and the phone may alert again. Otherwise,
     * repeated posts update the notification silently.
     */
    override fun show(notice: CarNavNotice, alert: Boolean) {
        val carExtender = CarAppExtender.Builder()
            .setContentTitle(notice.title)
            .setSmallIcon(R.drawable.car_ic_navigation)
            .setImportance(if (alert) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT)

        notice.text?.let { carExtender.setContentText(it) }
        // The tap action is optional. If building it fails, the notification is still posted
        // without one.
        contentIntent()?.let { carExtender.setContentIntent(it) }

        val builder = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.car_ic_navigation)
            .setContentTitle(notice.title)
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setOngoing(true)
            .setOnlyAlertOnce(!alert)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .extend(carExtender.build())
        notice.text?.let { builder.setContentText(it) }
        val notification = builder.build()
        // The trip location service keeps the latest notification as well.
        TripLocationService.latestNotification = notification
        try {
            manager.notify(NOTIFICATION_ID, notification)
            // Logs the first successful post and every alerting one, so routine updates stay
            // quiet.
            if (!shown || alert) {
                CarLog.i("[aa] navNotification shown alert=${if (alert) 1 else 0}")
            }
            shown = true
        } catch (e: SecurityException) {
            CarLog.w("[aa] navNotification refused ${e.javaClass.simpleName}")
        }
    }

    private fun contentIntent(): PendingIntent? =
        try {
            // Opens the car app when the notification is tapped.
            CarPendingIntent.getCarApp(
                app,
                NOTIFICATION_ID,
                Intent(Intent.ACTION_VIEW).setComponent(ComponentName(app, LiveEvCarAppService::class.java)),
                0,
            )
        } catch (e: RuntimeException) {
            // Any runtime failure here returns null.
            CarLog.w("[aa] navNotification contentIntent ${e.javaClass.simpleName}")
            null
        }

    override fun cancel() {
        // Cleared even when nothing was shown. The early return below skips only the manager
        // calls.
        TripLocationService.latestNotification = null
        if (!shown) return
        shown = false
        if (TripLocationService.running) {
            // While the location service runs, swap in its plain notification instead of cancelling.
            try {
                // Uses the same id, so the navigation notification is replaced in place rather
                // than removed.
                manager.notify(NOTIFICATION_ID, TripLocationService.plainNotification(app))
                CarLog.i("[aa] navNotification replaced by the plain trip notification (location service running)")
            } catch (e: SecurityException) {
                CarLog.w("[aa] navNotification plain refused ${e.javaClass.simpleName}")
            }
        } else {
            manager.cancel(NOTIFICATION_ID)
            CarLog.i("[aa] navNotification cancelled")
        }
    }

    companion object {
        const val CHANNEL_ID = "liveev_car_nav"
        const val RETIRED_CHANNEL_ID = "liveev_car_navigation"
        /**
         * Also used as the request code of the car pending intent.
         */
        const val NOTIFICATION_ID = 4117
    }
}
