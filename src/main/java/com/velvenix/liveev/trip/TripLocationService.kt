package com.velvenix.liveev.trip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.velvenix.liveev.R

/**
 * Location foreground service that keeps the trip's location access while the app is in the
 * background. It runs on [NOTIFICATION_ID], the id of the car's navigation notification, which is
 * swapped in place: it shows [latestNotification] when the car has one, else [plainNotification].
 */
class TripLocationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = latestNotification ?: plainNotification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        running = true
        TripLog.i("[trip-fg] started door=${intent?.getStringExtra(EXTRA_DOOR) ?: "none"}")
        // A stop that arrived before this start was handled was deferred; now it can be issued.
        if (ledger.startHandled()) {
            TripLog.i("[trip-fg] deferred stop issued")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        TripLog.i("[trip-fg] stopped")
        super.onDestroy()
    }

    companion object {
        /** Shared with the car's navigation notification. */
        const val NOTIFICATION_ID = 4117
        const val CHANNEL_ID = "liveev_trip_location"
        private const val EXTRA_DOOR = "door"

        /**
         * How long a deferred stop waits for its start to be handled before it is issued anyway;
         * longer than the time Android gives a started service to call startForeground.
         */
        private const val STOP_BACKSTOP_MILLIS = 10_000L

        /** The car's current navigation notification, or null; set by the car's notifier. */
        @Volatile
        var latestNotification: Notification? = null

        /** True from the service's first start until it is destroyed. */
        @Volatile
        var running = false
            private set

        // Touched on the main thread only, as start, stop and onStartCommand run there.
        private val ledger = TripForegroundLedger()

        /** Starts the service; [door] names the way the trip came in (guidance, routeKept, retain, handover). */
        fun start(context: Context, door: String) {
            val app = context.applicationContext
            ContextCompat.startForegroundService(app, intent(app).putExtra(EXTRA_DOOR, door))
            ledger.startAccepted()
            TripLog.i("[trip-fg] start door=$door")
        }

        /**
         * Stops the service ([reason]: terminal or close). A stop that races a start the service has
         * not handled yet waits for it, so the service still reaches startForeground first.
         */
        fun stop(context: Context, reason: String) {
            val app = context.applicationContext
            if (ledger.stopRequested()) {
                app.stopService(intent(app))
                TripLog.i("[trip-fg] stop reason=$reason")
                return
            }
            val generation = ledger.deferralGeneration
            TripLog.i("[trip-fg] stop deferred reason=$reason pendingStarts=${ledger.pendingStarts}")
            AndroidTripMainThread.postDelayed(STOP_BACKSTOP_MILLIS) {
                if (ledger.backstopFired(generation)) {
                    app.stopService(intent(app))
                    TripLog.i("[trip-fg] stop backstop reason=$reason")
                }
            }
        }

        /** The trip's own notification, shown while the car has no navigation notification. */
        fun plainNotification(context: Context): Notification {
            val app = context.applicationContext
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating an existing channel again changes nothing.
                (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        app.getString(R.string.car_aa_navigation_channel),
                        NotificationManager.IMPORTANCE_LOW,
                    ),
                )
            }
            return NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(R.drawable.car_ic_navigation)
                .setContentTitle(app.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        }

        private fun intent(context: Context) = Intent(context, TripLocationService::class.java)
    }
}
