/*
 * Records how far each app launch got and why earlier processes ended, turns these facts into JSON
 * reports saved as files, and posts the files over HTTPS. start must run first. It stores the
 * context that the mark methods need, rewrites launch.json and installs the crash handler. It then
 * queues reports about the previous launch, past exit reasons and a newly installed build, and
 * sends the queue on a background thread. The launch object is shared state guarded by lock and
 * written to disk after every change, so the next process can read where this one stopped.
 * sendFile delivers one queued file, trying the configured host and then each literal address, and
 * deletes the file once the server accepts or definitively rejects it.
 */
package com.velvenix.liveev

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.ZipFile
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Early diagnostics: capture the launch path and fatal crashes in files,
 * then deliver them to the diagnostics endpoint. A failure can happen
 * before Flutter/Dart has started, so the native Android side records its
 * own timestamped launch marks and durable crash/process-exit evidence.
 */
object CarEarlyDiagnostics {
    private const val TAG = "CarEarlyDiag"
    private const val HOST = "telemetry.example"
    private const val PATH = "/car/diagnostics/early"
    // Literal addresses, used only after the normal hostname fails. The Host
    // header and SNI stay as the host, so certificate validation is the same as
    // on the primary path.
    private val FALLBACK_ADDRESSES =
        listOf("203.0.113.10", "203.0.113.11", "203.0.113.12")
    /**
     * queue deletes the oldest files before writing, so at most this many report files remain
     * after each write.
     */
    private const val MAX_PENDING = 20
    /**
     * Character limit for the crash stack trace; clip cuts longer text and appends an ellipsis.
     */
    private const val MAX_TEXT = 16_000
    /**
     * The longest time the crash handler waits for its delivery thread before passing the crash
     * on.
     */
    private const val CRASH_SEND_BUDGET_MS = 3_000L

    /**
     * Set by start; Volatile so marks made on other threads see it. While it is null, mark does
     * nothing.
     */
    @Volatile private var appContext: Context? = null
    private val lock = Any()
    /**
     * The current launch record, shared by start, mark and the crash handler. It is read and
     * changed only while holding lock, and start replaces it with a fresh object.
     */
    private var launch = JSONObject()

    /**
     * mkdirs runs on every call, so the folder is recreated if it was removed while the app was
     * running.
     */
    private fun dir(context: Context): File = File(context.filesDir, "early_diagnostics").apply { mkdirs() }
    private fun pendingDir(context: Context): File = File(dir(context), "pending").apply { mkdirs() }
    private fun launchFile(context: Context): File = File(dir(context), "launch.json")
    private fun prefs(context: Context) =
        context.getSharedPreferences("liveev_early_diagnostics", Context.MODE_PRIVATE)

    /** Setting keys of the endpoint host and of its comma-separated literal addresses. */
    const val ENDPOINT_HOST_KEY = "endpoint_host"
    const val FALLBACK_ADDRESSES_KEY = "endpoint_fallback_addresses"

    // The endpoint host and the literal addresses come from a setting, whose defaults are the
    // values above.
    private fun host(context: Context) = prefs(context).getString(ENDPOINT_HOST_KEY, null) ?: HOST
    /**
     * Entries are split on commas without trimming, so any spaces stay part of each address.
     */
    private fun fallbackAddresses(context: Context) =
        prefs(context).getString(FALLBACK_ADDRESSES_KEY, null)?.split(',') ?: FALLBACK_ADDRESSES

    fun start(context: Context) {
        // Only the first call does the work; later calls return at once because appContext is
        // already set.
        if (appContext != null) return
        appContext = context
        try {
            // The previous launch record is read before writeLaunch overwrites the same file.
            val previous = readJson(launchFile(context))
            synchronized(lock) {
                launch = JSONObject()
                    .put("started_at", now())
                    .put("stage", "process_start")
                    .put("app_version", versionName(context))
                    .put("app_build", versionCode(context).toString())
                writeLaunch(context)
            }
            // The handler is installed after the launch record exists, so a crash can mark that
            // record.
            installCrashHandler(context)
            previous?.let { queueUnfinishedLaunch(context, it) }
            queueExitInfo(context, previous)
            queueFirstLaunch(context)
            // Sending blocks on the network, so it runs off the caller's thread; as a daemon it
            // does not keep the process alive.
            Thread({ sendPending(context) }, "car-early-diag").apply {
                isDaemon = true
                start()
            }
        } catch (t: Throwable) {
            // Every failure is swallowed so that diagnostics can never stop the app from starting.
            Log.w(TAG, "start failed: $t")
        }
    }

    fun markActivityCreating() = mark("activity_create")

    fun markEngineReady() = mark("engine_ready")

    fun markUiDisplayed() = mark("ui_displayed")

    /**
     * Each mark adds stage-specific keys: mark("engine_ready") sets stage and adds engine_ready_at
     * and engine_ready_uptime_ms. The record is written to disk right away, so the last stage
     * survives a sudden kill.
     */
    private fun mark(stage: String) {
        val context = appContext ?: return
        try {
            synchronized(lock) {
                // Once the UI has been displayed, later marks no longer
                // change the recorded stage.
                if (launch.optString("stage") == "ui_displayed") return
                launch.put("stage", stage)
                    .put("${stage}_at", now())
                    .put("${stage}_uptime_ms", SystemClock.uptimeMillis())
                writeLaunch(context)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "mark $stage failed: $t")
        }
    }

    private fun installCrashHandler(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // crash_recorded is saved before the report is queued. On the next start,
                // queueUnfinishedLaunch and queueExitInfo read this flag and skip reporting the
                // same crash again.
                val stage = synchronized(lock) {
                    launch.put("crash_recorded", true)
                    writeLaunch(context)
                    launch.optString("stage")
                }
                // summary describes the innermost cause, while exception names the outer throwable
                // that reached the handler.
                val root = rootCause(throwable)
                val payload = JSONObject()
                    .put("summary", clip("${root::class.java.name}: ${root.message}", 600))
                    .put("exception", clip("${throwable::class.java.name}: ${throwable.message}", 600))
                    .put("thread", thread.name)
                    .put("stage", stage)
                    .put("stack", clip(Log.getStackTraceString(throwable), MAX_TEXT))
                // queue returns null if writing fails, and then nothing is sent. If delivery is
                // still running when the budget ends, the file stays in the queue for the next
                // start to send.
                queue(context, "crash", payload)?.let { pending ->
                    val delivery = Thread({ sendFile(context, pending) }, "car-early-diag-crash")
                    delivery.start()
                    delivery.join(CRASH_SEND_BUDGET_MS)
                }
            } catch (_: Throwable) {
            }
            // The crash is chained to the handler that was installed before; without one, the
            // process is killed here.
            if (previous != null) previous.uncaughtException(thread, throwable)
            else {
                Process.killProcess(Process.myPid())
                kotlin.system.exitProcess(10)
            }
        }
    }

    /**
     * Examples: a previous stage of engine_ready with no crash_recorded queues a report. A
     * previous stage of process_start or ui_displayed queues nothing.
     */
    private fun queueUnfinishedLaunch(context: Context, previous: JSONObject) {
        val stage = previous.optString("stage")
        // Only a launch that stopped at an early native stage without a
        // crash record is treated as unfinished.
        if ((stage != "activity_create" && stage != "engine_ready") ||
            previous.optBoolean("crash_recorded")) return
        queue(context, "unfinished_launch", JSONObject()
            .put("summary", "previous launch stopped at $stage (no Flutter frame, no crash record)")
            .put("previous_launch", previous))
    }

    /**
     * Inspects the exit reasons of earlier processes (native crash, ANR,
     * initialization failure, or a crash the handler did not record) and
     * reports the ones not seen before.
     */
    private fun queueExitInfo(context: Context, previous: JSONObject?) {
        // getHistoricalProcessExitReasons and ApplicationExitInfo exist only from API level 30.
        if (Build.VERSION.SDK_INT < 30) return // Android 11+
        try {
            val activityManager = context.getSystemService(ActivityManager::class.java) ?: return
            // Asks for at most the five most recent exit records of this package.
            val entries = activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 5)
            val store = prefs(context)
            // A watermark of the newest exit timestamp already handled; 0 means no check has run
            // yet.
            val lastSeen = store.getLong("last_exit_ts", 0)
            var newest = lastSeen
            entries.forEach { entry ->
                if (entry.timestamp <= lastSeen) return@forEach
                // The watermark also advances for entries that are skipped below or have other
                // reasons, so none of them is looked at again.
                newest = maxOf(newest, entry.timestamp)
                when (entry.reason) {
                    ApplicationExitInfo.REASON_CRASH_NATIVE,
                    ApplicationExitInfo.REASON_ANR,
                    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                    ApplicationExitInfo.REASON_CRASH -> {
                        // A Java crash already recorded by the crash handler
                        // is not reported a second time.
                        if (entry.reason == ApplicationExitInfo.REASON_CRASH &&
                            previous?.optBoolean("crash_recorded") == true) return@forEach
                        // On the first check, exits older than a day are only
                        // marked as seen.
                        if (lastSeen == 0L &&
                            entry.timestamp < System.currentTimeMillis() - 24 * 60 * 60 * 1000
                        ) return@forEach
                        val payload = JSONObject()
                            .put("summary", clip("exit reason ${exitReasonName(entry.reason)}: ${entry.description}", 600))
                            .put("reason", exitReasonName(entry.reason))
                            .put("status", entry.status)
                            .put("description", clip(entry.description ?: "", 2000))
                            .put("exit_at", iso(entry.timestamp))
                            .put("importance", entry.importance)
                            .put("pss_kb", entry.pss)
                            .put("rss_kb", entry.rss)
                        if (entry.reason == ApplicationExitInfo.REASON_ANR) {
                            try {
                                // Only ANR exits carry a trace to read. A failure while reading it
                                // leaves the report without a trace.
                                entry.traceInputStream?.use { payload.put("trace", clip(String(it.readBytes(), Charsets.UTF_8), 12_000)) }
                            } catch (_: Throwable) {
                            }
                        }
                        queue(context, "exit_info", payload)
                    }
                }
            }
            // Written only when some entry was newer than the stored watermark.
            if (newest != lastSeen) store.edit().putLong("last_exit_ts", newest).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "exit info failed: $t")
        }
    }

    private fun queueFirstLaunch(context: Context) {
        // At most one report per version code: the stored build is compared first and updated
        // after the report is queued.
        val build = versionCode(context)
        val store = prefs(context)
        if (store.getLong("first_launch_build", -1) == build) return
        queue(context, "first_launch", JSONObject().put("summary", "first launch of ${versionName(context)} ($build)"))
        store.edit().putLong("first_launch_build", build).apply()
    }

    /**
     * Wraps the report in an envelope with install, version and device facts and writes it as a
     * new pending file. Returns that file, or null if anything fails.
     */
    private fun queue(context: Context, kind: String, report: JSONObject): File? {
        return try {
            val body = JSONObject()
                .put("kind", kind)
                .put("install_id", installId(context))
                .put("app_version", versionName(context))
                .put("app_build", versionCode(context).toString())
                .put("occurred_at", now())
                .put("device", deviceFacts(context))
                .put("report", report)
            val folder = pendingDir(context)
            // Names begin with a millisecond time, so sorting by name puts the oldest first.
            // Example: with 25 files and a limit of 20, the 6 oldest are deleted, leaving 19 plus
            // the new file. With 5 files, max(0, -14) deletes none.
            folder.listFiles()?.sortedBy { it.name }?.let { existing ->
                existing.take(maxOf(0, existing.size - MAX_PENDING + 1)).forEach { it.delete() }
            }
            // The random 8-character suffix keeps names distinct when two reports of the same kind
            // share a millisecond.
            File(folder, "${System.currentTimeMillis()}-$kind-${UUID.randomUUID().toString().take(8)}.json").apply {
                writeText(body.toString())
            }
        } catch (t: Throwable) {
            Log.w(TAG, "queue $kind failed: $t")
            null
        }
    }

    /**
     * Sends oldest first and stops at the first file not sent, so later files wait for the next
     * start.
     */
    private fun sendPending(context: Context) {
        pendingDir(context).listFiles()?.sortedBy { it.name }?.forEach { file ->
            if (!sendFile(context, file)) return
        }
    }

    private fun sendFile(context: Context, file: File): Boolean {
        // A file that no longer exists counts as handled, for example one that another delivery
        // thread already deleted. An unreadable file also lets sendPending move on.
        if (!file.exists()) return true
        val body = try {
            file.readBytes()
        } catch (_: Throwable) {
            return true
        }
        // null means the normal hostname; the literal addresses are tried
        // after it.
        val host = host(context)
        // Routes in order: null, meaning the hostname itself, followed by each literal address.
        for (route in listOf<String?>(null) + fallbackAddresses(context)) {
            val status = post(body, route, host) ?: continue // transport failure: try next route
            // A 2xx status, or a 4xx status other than 408 and 429, removes the file. Any other
            // status keeps it and stops without trying further routes, because the server was
            // reached. Example: 503 keeps the file and returns false.
            if (status in 200..299 || status in 400..499 && status != 429 && status != 408) {
                file.delete()
                Log.i(TAG, "sent ${file.name}: HTTP $status")
                return true
            }
            Log.w(TAG, "kept ${file.name}: HTTP $status")
            return false
        }
        // Reached only when every route failed at the transport level.
        return false
    }

    /** One POST attempt; returns the HTTP status or null on transport failure. */
    private fun post(body: ByteArray, address: String?, host: String): Int? {
        var connection: HttpsURLConnection? = null
        return try {
            // The URL uses the literal address when given and the hostname otherwise; the path is
            // the same for both.
            connection = (URL("https://${address ?: host}$PATH").openConnection() as HttpsURLConnection).apply {
                if (address != null) {
                    // Connecting by address would otherwise check SNI and the
                    // certificate against the address; keep the real hostname
                    // for both.
                    setRequestProperty("Host", host)
                    val base = HttpsURLConnection.getDefaultSSLSocketFactory()
                    // Wraps the default socket factory so that TLS sockets made for this
                    // connection announce the hostname.
                    sslSocketFactory = SniSocketFactory(base, host)
                    // Verifies the certificate against the host, not against the literal address in
                    // the URL.
                    hostnameVerifier = HostnameVerifier { _, session ->
                        HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
                    }
                }
                requestMethod = "POST"
                connectTimeout = 5_000
                readTimeout = 8_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-LiveEV-Platform", "android_headunit")
                // Fixed-length mode sends the exact body size as Content-Length instead of
                // buffering or chunking the body.
                setFixedLengthStreamingMode(body.size)
            }
            connection.outputStream.use { it.write(body) }
            // Reading responseCode waits for the server's reply; any exception along the way
            // becomes a null result.
            connection.responseCode
        } catch (t: Throwable) {
            Log.w(TAG, "post via ${address ?: host} failed: $t")
            null
        } finally {
            // Runs on success and failure alike, releasing the connection once its single attempt
            // is done.
            connection?.disconnect()
        }
    }

    /**
     * Creates TLS sockets that announce the real hostname for SNI. Tries the
     * SSLParameters server names first and falls back to a reflective
     * setHostname call.
     */
    private class SniSocketFactory(
        private val base: SSLSocketFactory,
        private val host: String,
    ) : SSLSocketFactory() {
        /**
         * Cipher suite lists come unchanged from the wrapped factory.
         */
        override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites

        /**
         * The layered form ignores the requested host h and passes the host to the base factory, so
         * the TLS layer sees the real hostname rather than the literal address.
         */
        override fun createSocket(s: Socket?, h: String?, port: Int, autoClose: Boolean): Socket =
            base.createSocket(s, host, port, autoClose).name()

        /**
         * These overloads keep the requested host or address for connecting and then set the SNI
         * name on the resulting socket.
         */
        override fun createSocket(h: String?, port: Int) = base.createSocket(h, port).name()
        override fun createSocket(h: String?, port: Int, localHost: InetAddress?, localPort: Int) =
            base.createSocket(h, port, localHost, localPort).name()

        override fun createSocket(address: InetAddress?, port: Int) = base.createSocket(address, port).name()
        override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int) =
            base.createSocket(address, port, localAddress, localPort).name()

        /**
         * If setting server names through SSLParameters throws, a setHostname method is called by
         * reflection instead. If that fails too, the socket is returned unchanged, as is any
         * socket that is not an SSLSocket.
         */
        private fun Socket.name(): Socket {
            if (this is SSLSocket) {
                try {
                    val params = sslParameters
                    params.serverNames = listOf(SNIHostName(host))
                    sslParameters = params
                } catch (_: Throwable) {
                    try {
                        javaClass.getMethod("setHostname", String::class.java).invoke(this, host)
                    } catch (_: Throwable) {
                    }
                }
            }
            return this
        }
    }

    /**
     * Collects build, ABI, locale, screen and APK facts; each optional section is wrapped so that
     * a failure leaves only that key out.
     */
    private fun deviceFacts(context: Context): JSONObject {
        val abis = Build.SUPPORTED_ABIS.toList()
        val facts = JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("device", Build.DEVICE)
            .put("product", Build.PRODUCT)
            .put("hardware", Build.HARDWARE)
            .put("board", Build.BOARD)
            .put("sdk_int", Build.VERSION.SDK_INT)
            .put("release", Build.VERSION.RELEASE)
            .put("fingerprint", clip(Build.FINGERPRINT ?: "", 200))
            .put("supported_abis", JSONArray(abis))
            .put("abis_64", JSONArray(Build.SUPPORTED_64_BIT_ABIS.toList()))
            .put("abis_32", JSONArray(Build.SUPPORTED_32_BIT_ABIS.toList()))
            .put("process_64bit", Process.is64Bit())
            .put("locale", Locale.getDefault().toLanguageTag())
        // The SoC manufacturer and model fields exist only from API level 31.
        if (Build.VERSION.SDK_INT >= 31) {
            facts.put("soc", "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}")
        }
        try {
            val metrics = context.resources.displayMetrics
            facts.put("screen", "${metrics.widthPixels}x${metrics.heightPixels}@${metrics.densityDpi}")
        } catch (_: Throwable) {
        }
        // APK facts: the native library directory and the lib/<abi>
        // directories that ship libflutter.so.
        try {
            val appInfo = context.applicationInfo
            facts.put("native_library_dir", appInfo.nativeLibraryDir)
            // Scans the installed APK as a zip file. Example: the entry
            // lib/arm64-v8a/libflutter.so adds "arm64-v8a" to the list.
            ZipFile(appInfo.sourceDir).use { zip ->
                val flutterAbis = zip.entries().asSequence()
                    .map { it.name }
                    .filter { it.startsWith("lib/") && it.endsWith("/libflutter.so") }
                    .map { it.removePrefix("lib/").removeSuffix("/libflutter.so") }
                    .toList()
                facts.put("apk_flutter_abis", JSONArray(flutterAbis))
            }
        } catch (_: Throwable) {
        }
        return facts
    }

    private fun installId(context: Context): String {
        val store = prefs(context)
        // A random ID is created on first use and stored, so later reports from this installation
        // carry the same value.
        return store.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            store.edit().putString("install_id", it).apply()
        }
    }

    /**
     * Returns -1 when the package info cannot be read.
     */
    private fun versionCode(context: Context): Long = try {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    } catch (_: Throwable) {
        -1
    }

    /**
     * Returns "?" when the version name is missing or cannot be read.
     */
    private fun versionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    } catch (_: Throwable) {
        "?"
    }

    private fun writeLaunch(context: Context) {
        val target = launchFile(context)
        // The record is written to a .tmp file beside the target and then renamed, so launch.json
        // is replaced whole rather than rewritten in place.
        val temporary = File(target.parentFile, "${target.name}.tmp")
        temporary.writeText(launch.toString())
        temporary.renameTo(target)
    }

    /**
     * A missing file and a file that does not parse as JSON both give null.
     */
    private fun readJson(file: File): JSONObject? = try {
        if (file.exists()) JSONObject(file.readText()) else null
    } catch (_: Throwable) {
        null
    }

    private fun rootCause(throwable: Throwable): Throwable {
        var current = throwable
        var depth = 0
        // Follows the cause chain at most 10 steps and stops at a throwable whose cause is itself.
        // Example: A caused by B caused by C returns C.
        while (current.cause != null && current.cause !== current && depth++ < 10) current = current.cause!!
        return current
    }

    private fun exitReasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        else -> "reason_$reason"
    }

    /**
     * Example: a 700-character value with max 600 becomes its first 600 characters plus the
     * ellipsis, 601 in all.
     */
    private fun clip(value: String, max: Int): String =
        if (value.length <= max) value else value.take(max) + "…"

    private fun now(): String = iso(System.currentTimeMillis())

    private fun iso(milliseconds: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(milliseconds))
}
