/*
 * Installs a newer APK of this same app from a file path sent over a Flutter method channel, and
 * reports the result back over that channel. register must run first: it creates the channel that
 * later status reports use, and it also answers queries about the installed version and install
 * permission. install clears leftover sessions of this app, streams the file into a new session
 * and commits it with a PendingIntent that reopens MainActivity with ACTION_STATUS. The activity
 * must hand that intent to handleStatusIntent, which can start the system confirmation and then
 * posts the status to Dart on the main thread.
 */
package com.velvenix.liveev

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Installs an update APK for this package through PackageInstaller.
 * On API 31+ the session asks for USER_ACTION_NOT_REQUIRED so the
 * confirmation prompt can be skipped where the system allows it.
 */
object CarSelfUpdate {
    private const val CHANNEL = "liveev/car_update"
    private const val TAG = "LiveEVUpdate"
    const val ACTION_STATUS = "app.liveev.car.UPDATE_STATUS"

    /**
     * Stays null until register runs, and report silently drops statuses while it is null.
     */
    private var channel: MethodChannel? = null

    fun register(context: Context, messenger: BinaryMessenger) {
        val app = context.applicationContext
        channel = MethodChannel(messenger, CHANNEL).also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "installedVersion" -> {
                        // PackageInfoCompat gives the version code as a long on every API level,
                        // so Dart gets one type.
                        val info = app.packageManager.getPackageInfo(app.packageName, 0)
                        result.success(mapOf(
                            "versionCode" to PackageInfoCompat.getLongVersionCode(info),
                            "versionName" to info.versionName,
                        ))
                    }
                    "canInstall" -> result.success(
                        Build.VERSION.SDK_INT < 26 || app.packageManager.canRequestPackageInstalls()
                    )
                    "install" -> {
                        val path = call.argument<String>("path")
                        // Returning from the lambda after the error reply keeps success from also
                        // being sent for the same call.
                        if (path == null) { result.error("bad_args", "path", null); return@setMethodCallHandler }
                        try {
                            install(app, File(path))
                            // True only means the session was committed; the real outcome comes
                            // later as a "status" call from handleStatusIntent.
                            result.success(true)
                        } catch (e: Exception) {
                            Log.w(TAG, "install failed to start", e)
                            result.error("install_failed", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    private fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        // Abandon sessions left over from earlier attempts.
        for (stale in installer.mySessions) {
            // A session that cannot be abandoned is logged and skipped, so the new install still
            // proceeds.
            try {
                installer.abandonSession(stale.sessionId)
                Log.i(TAG, "abandoned stale session=${stale.sessionId}")
            } catch (e: Exception) {
                Log.w(TAG, "could not abandon session=${stale.sessionId}", e)
            }
        }

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= 31) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)

        session.use {
            apk.inputStream().use { input ->
                session.openWrite("base.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    // fsync flushes the copied bytes to storage before the session is committed.
                    session.fsync(output)
                }
            }
            val showIntent = Intent(context, MainActivity::class.java)
                .setAction(ACTION_STATUS)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // On API 31+ the PendingIntent must be mutable, because the installer adds the status
            // extras to it; an immutable one would arrive without them.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            // Using sessionId as the request code keeps each session's PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT does not rewrite an older one.
            val pending = PendingIntent.getActivity(context, sessionId, showIntent, flags)
            Log.i(TAG, "commit session=$sessionId bytes=${apk.length()}")
            session.commit(pending.intentSender)
        }
    }

    /**
     * Returns true if the intent carries an install status.
     * If the system still asks for confirmation, the confirm intent is launched here.
     */
    fun handleStatusIntent(activity: Activity, intent: Intent?): Boolean {
        if (intent == null || intent.action != ACTION_STATUS) return false
        // A missing status extra is treated as STATUS_FAILURE.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i(TAG, "status=$status message=$message")
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
            }
            // No activity of this app may be started this way, and no URI grants pass on.
            val target = confirm?.let { activity.packageManager.resolveActivity(it, 0)?.activityInfo }
            if (confirm != null && target?.packageName != activity.packageName) {
                confirm.flags = confirm.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                // A failed launch is only logged; the pending status below is still reported.
                try { activity.startActivity(confirm) }
                catch (e: Exception) { Log.w(TAG, "could not show the install confirmation", e) }
            }
        }
        // Runs for every status, including STATUS_PENDING_USER_ACTION, so Dart also sees the
        // intermediate waiting state.
        report(status, message)
        // Clear so a recreate doesn't re-see the same result.
        activity.intent = Intent(activity.intent).setAction(Intent.ACTION_MAIN)
        return true
    }

    private fun report(status: Int, message: String?) {
        // MethodChannel calls must be made on the main thread, and the caller's thread is not
        // known here.
        Handler(Looper.getMainLooper()).post {
            channel?.invokeMethod("status", mapOf("status" to status, "message" to message))
        }
    }
}
