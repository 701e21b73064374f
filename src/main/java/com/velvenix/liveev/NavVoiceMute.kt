package com.velvenix.liveev

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Navigation-voice mute authority. The persisted value lives in the Flutter
 * shared preferences under [KEY]; an in-memory choice from the car or the
 * phone overrides it until the store catches up or the car choice is cleared.
 * Listeners are notified only when the effective `muted` value changes.
 */
class NavVoiceMute(
    private val read: () -> Boolean?,
    private val log: (String) -> Unit,
) {
    // In-memory override of the stored value.
    @Volatile var choice: Boolean? = null
        private set
    // Who set the override: `car` or `phone`.
    @Volatile var choiceSource: String? = null
        private set

    /** The override, only when the car set it. */
    val carChoice: Boolean?
        get() = if (choiceSource == "car") choice else null

    // The `muted` value last notified to listeners; `prime()` sets the baseline.
    @Volatile private var lastPublished: Boolean? = null

    // Notified with (muted, source) whenever the effective value changes.
    private val listeners = CopyOnWriteArrayList<(muted: Boolean, source: String) -> Unit>()

    /** The persisted value, or null when unset or unreadable. */
    val stored: Boolean?
        get() = try { read() } catch (_: Exception) { null }

    // The mute the speaker obeys: a manual override always wins, otherwise the
    // persisted truth decides, otherwise the silent default.
    val muted: Boolean
        get() = choice ?: stored ?: true

    /** Render baseline — what a fresh signal is judged against. */
    fun prime() { lastPublished = muted }

    /** Car-side choice; overrides the store until cleared or landed. */
    fun setCarChoice(value: Boolean) = setChoice(value, "car")

    /** Phone-side runtime choice. */
    fun setPhoneChoice(value: Boolean) = setChoice(value, "phone")

    /**
     * Both fields are set before publish, so listeners see the new effective value.
     */
    private fun setChoice(value: Boolean, source: String) {
        choice = value
        choiceSource = source
        publish(source)
    }

    /** Drops the car choice so the stored value decides again. */
    fun clearCarChoice() {
        // Only a car override is cleared; a phone override survives.
        if (choiceSource != "car") return
        dropChoice()
        publish("car-reverted")
    }

    /**
     * A write made by [source] reached the store: when it carries the same
     * value as that source's override, the override is no longer needed.
     */
    fun writeLanded(value: Boolean, source: String) {
        // The override is dropped only when both source and value match. Publish still runs
        // because the stored value may have changed.
        if (choiceSource == source && choice == value) dropChoice()
        publish("store")
    }

    /** Releases the car choice; a phone choice stays. */
    fun releaseCar() {
        if (choiceSource != "car") return
        dropChoice()
        publish("car-released")
    }

    /** Store changed: an override equal to the stored value is dropped. */
    fun onStoreChanged() {
        val current = choice
        // Any override equal to the stored value is dropped, whether it came from the car or the
        // phone. Example: choice=false and stored becomes false → the override is cleared, muted
        // stays false, and nothing is notified.
        if (current != null && stored == current) dropChoice()
        publish("store")
    }

    fun addListener(listener: (Boolean, String) -> Unit) {
        // The same lambda instance added twice is registered once.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: (Boolean, String) -> Unit) {
        listeners.remove(listener)
    }

    private fun dropChoice() {
        choice = null
        choiceSource = null
    }

    private fun publish(source: String) {
        val now = muted
        // Unchanged values are not sent again. Before prime runs, lastPublished is null, so the
        // first publish always notifies.
        if (now == lastPublished) return
        lastPublished = now
        log("[voice] mute authority muted=${if (now) 1 else 0} source=$source")
        // Listeners run on the caller's thread. The copy-on-write list lets a listener remove
        // itself during the loop.
        listeners.forEach { it(now, source) }
    }

    companion object {
        // The Flutter shared-preferences file and the mute key.
        const val FILE = "FlutterSharedPreferences"
        /**
         * This key has to match the one the Flutter side writes, including its "flutter." prefix.
         */
        const val KEY = "flutter.settings.nav_voice_muted:v1"
        private const val TAG = "NavVoiceSpeaker"

        @Volatile private var instance: NavVoiceMute? = null
        // Strong reference: SharedPreferences weak-references listeners.
        private var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

        /** Process-wide instance; the store listener is registered and the
         *  baseline primed on the main thread. */
        fun shared(context: Context): NavVoiceMute = instance ?: synchronized(this) {
            // Double-checked creation: instance is volatile and is rechecked under the lock.
            instance ?: run {
                // The application context keeps the singleton from holding on to an Activity.
                val prefs = context.applicationContext.getSharedPreferences(
                    FILE, Context.MODE_PRIVATE)
                // A missing key reads as null, so muted falls back to true.
                val client = NavVoiceMute(
                    read = {
                        if (prefs.contains(KEY)) prefs.getBoolean(KEY, true) else null
                    },
                    log = { Log.i(TAG, it) },
                )
                // A null key means the preferences were cleared.
                val changed = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
                    if (changedKey == null || changedKey == KEY) client.onStoreChanged()
                }
                prefsListener = changed
                // Registration and prime are deferred to the main thread. Store changes before
                // then go unseen, and lastPublished stays null until prime runs.
                Handler(Looper.getMainLooper()).post {
                    prefs.registerOnSharedPreferenceChangeListener(changed)
                    client.prime()
                }
                // The instance is returned before the posted registration has run.
                instance = client
                client
            }
        }

        /**
         * This never creates the instance; it returns null until shared has been called.
         */
        val sharedOrNull: NavVoiceMute? get() = instance
    }
}
