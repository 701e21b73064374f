package com.velvenix.liveev.car

import android.content.Context

import com.velvenix.liveev.NavVoiceMute

/**
 * The car's voice-mute switch, backed by the phone's stored boolean. Writes queue
 * and flush once the bridge is ready (the last queued value wins); a failed write
 * reverts the car's choice. Reads and writes go through injected functions, so the
 * contract can be exercised without an engine or a phone.
 */
class CarPhoneVoiceMute(
    /** The native voice-mute authority, if any. */
    private val authority: NavVoiceMute? = null,
    /** Reads `flutter.settings.nav_voice_muted:v1`; null when absent. */
    private val read: () -> Boolean?,
) : CarVoiceMuteSource {

    /**
     * This is "car" while a car choice has not yet been confirmed by a landed write.
     */
    override val source: String
        get() = if (carChoice != null) "car" else "phone"

    /** Car-side write function: `(value, onDone) -> Unit`. Unset until the bridge is up. */
    var writer: ((Boolean, (Boolean) -> Unit) -> Unit)? = null

    /** Called after a failed phone write reverted the car's choice. */
    var onReverted: (() -> Unit)? = null

    var bridgeReady: Boolean = false
        private set
    /** The car's latest choice, held until the phone write lands. */
    private var carChoice: Boolean? = null
    var inFlight = false
        private set
    private var pending: Boolean? = null

    /** The car's latest choice if any; otherwise the phone's value, else muted. */
    override var muted: Boolean
        get() {
            // An unconfirmed car choice wins over the stored phone value.
            carChoice?.let { return it }
            val phone = read()
            if (phone != null) {
                return phone
            }
            // An absent or unreadable phone value counts as muted.
            return true
        }
        /** Adopt the in-car control on the same authority the phone reads. */
        set(value) {
            carChoice = value
            pending = value
            authority?.setCarChoice(value)
            // Only one write is in flight at a time. Otherwise the value waits in pending, and
            // onWritten's flush sends it.
            val phoneWriteSent = bridgeReady && !inFlight && writer != null
            CarLog.i("[aa] voice setting muted=${if (value) 1 else 0} " +
                    "source=car phoneWrite=${if (phoneWriteSent) "sent" else "queued"}")
            if (phoneWriteSent) {
                flush()
            }
        }

    fun release() {
        authority?.releaseCar()
    }

    /** The bridge's readiness flipping; a ready bridge flushes the queued write. */
    fun onBridgeReady(ready: Boolean) {
        bridgeReady = ready
        if (ready) flush()
    }

    private fun flush() {
        val write = writer ?: return
        // pending holds only the latest value. For example, setMuted(true) then setMuted(false)
        // during a write sends only false.
        val value = pending ?: return
        if (!bridgeReady || inFlight) return
        // pending is cleared before the write. A setMuted made during the write then leaves it
        // non-null, which onWritten checks.
        pending = null
        inFlight = true
        writes++
        write(value, { ok -> onWritten(value, ok) })
    }

    private fun onWritten(value: Boolean, ok: Boolean) {
        inFlight = false
        if (ok) {
            // carChoice is kept while a newer value is queued, so muted reports the car's latest
            // choice until that write lands.
            if (carChoice == value && pending == null) {
                carChoice = null
            }
            if (pending == null) {
                authority?.writeLanded(value, "car")
            }
            // Verify by reading back.
            val verified = read()?.let { if (it) "1" else "0" } ?: "absent"
            CarLog.i("[aa] voice setting muted=${if (value) 1 else 0} " +
                    "source=car phoneWrite=ok phoneRead=$verified")
        } else {
            failedWrites++
            val current = carChoice == value && pending == null
            if (current) {
                carChoice = null
                authority?.clearCarChoice()
            }
            // muted already reflects the revert here, falling back to the phone value or muted.
            CarLog.w("[aa] voice setting write failed -> reverted muted=${if (muted) 1 else 0}")
            if (current) {
                onReverted?.invoke()
            }
        }
        // This sends any value queued while this write was in flight.
        flush()
    }

    /** Test observability. */
    var writes = 0
        private set
    var failedWrites = 0
        private set

    companion object {
        /** shared_preferences' key. */
        const val PHONE_KEY = "flutter.settings.nav_voice_muted:v1"

        /**
         * The native read: the plugin's prefs file, no engine needed. Absent key,
         * wrong type or read failure all give null, never a throw.
         */
        fun phoneReader(context: Context): () -> Boolean? {
            // The closure holds the application context, not the caller's context.
            val appContext = context.applicationContext
            return {
                try {
                    val prefs = appContext.getSharedPreferences(
                        "FlutterSharedPreferences", Context.MODE_PRIVATE,
                    )
                    // The default true is never returned, because contains is checked first.
                    if (prefs.contains(PHONE_KEY)) prefs.getBoolean(PHONE_KEY, true) else null
                } catch (_: Exception) {
                    null
                }
            }
        }
    }
}
