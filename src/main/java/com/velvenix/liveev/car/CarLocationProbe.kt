/*
 * Times location delivery in debuggable builds. start() records a start time and schedules a
 * main-looper heartbeat, onFix() stamps each fix and logs the gap since the previous one, and
 * stop() cancels the heartbeat. Both log paths share lastFixAtMs, so the heartbeat measures
 * silence from the latest fix, or from the start time until a first fix arrives.
 */
package com.velvenix.liveev.car

import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log

/**
 * Debug-build diagnostics for location delivery: logs every accepted fix with the time since the
 * previous one, the process importance and the fine-location app-op mode, plus a heartbeat at
 * most every [SILENT_LOG_MS] while no fix arrives. Non-debuggable builds return on the `enabled`
 * check and log nothing. Coordinates are never logged, only `[aa] ` prefixed timing, importance,
 * op state and accuracy.
 */
class CarLocationProbe(private val context: Context) {
    /**
     * Evaluated once at construction; when false, start() and onFix() return immediately, though
     * stop() still runs.
     */
    private val enabled = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    private val handler = Handler(Looper.getMainLooper())
    private var startedAtMs = 0L
    private var lastFixAtMs: Long? = null
    private var running = false

    private val silentTick = object : Runnable {
        override fun run() {
            if (!running) return
            val now = SystemClock.elapsedRealtime()
            // For example, a fix at 3,000 ms and a tick at 20,000 ms give since=17,000.
            val since = now - (lastFixAtMs ?: startedAtMs)
            // The tick runs every SILENT_LOG_MS but logs only if the gap reaches it, so a fix in
            // the last 10 s suppresses the line.
            if (since >= SILENT_LOG_MS) {
                Log.i(TAG, "[aa] loc silent sinceMs=$since importance=${importance()} op=${fineLocationOp()}")
            }
            // Reposts itself while running, so the heartbeat lasts until stop() clears running and
            // removes the callback.
            handler.postDelayed(this, SILENT_LOG_MS)
        }
    }

    fun start() {
        // Ignoring a repeated start() keeps a single heartbeat chain in the handler queue.
        if (!enabled || running) return
        running = true
        startedAtMs = SystemClock.elapsedRealtime()
        handler.postDelayed(silentTick, SILENT_LOG_MS)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(silentTick)
    }

    fun onFix(fix: CarFix) {
        if (!enabled) return
        val now = SystemClock.elapsedRealtime()
        val prev = lastFixAtMs
        // The first fix logs dt=-1; fixes at 5,000 and 6,050 ms then log dt=-1 and dt=1050.
        val dt = if (prev != null) now - prev else -1L
        lastFixAtMs = now
        Log.i(
            TAG,
            "[aa] loc fix dt=$dt importance=${importance()} op=${fineLocationOp()} acc=${
                fix.accuracyMeters?.let { "%.0f".format(it) } ?: "-"
            }",
        )
    }

    /**
     * Any exception yields -1, so a log line is still written.
     */
    private fun importance(): Int = try {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        info.importance
    } catch (e: Exception) {
        -1
    }

    private fun fineLocationOp(): String = try {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // API 29+ uses unsafeCheckOpNoThrow; older releases use the deprecated checkOpNoThrow with
        // the same op, uid and package.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_FINE_LOCATION,
                Process.myUid(),
                context.packageName,
            )
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(
                AppOpsManager.OPSTR_FINE_LOCATION,
                Process.myUid(),
                context.packageName,
            )
        }
        // Known modes get names; any other value logs as "mode" plus its number, and exceptions
        // log "unknown".
        when (mode) {
            AppOpsManager.MODE_ALLOWED -> "allowed"
            AppOpsManager.MODE_IGNORED -> "ignored"
            AppOpsManager.MODE_ERRORED -> "errored"
            AppOpsManager.MODE_DEFAULT -> "default"
            AppOpsManager.MODE_FOREGROUND -> "foreground"
            else -> "mode$mode"
        }
    } catch (e: Exception) {
        "unknown"
    }

    companion object {
        private const val TAG = "LiveEVCar"
        private const val SILENT_LOG_MS = 10_000L
    }
}
