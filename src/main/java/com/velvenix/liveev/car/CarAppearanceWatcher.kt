package com.velvenix.liveev.car

import java.util.TimeZone

/**
 * Keeps the car surfaces in the appearance resolved from the user's mode,
 * the wall clock, the last location fix and the host: a 60s wall-clock
 * poll catches time-driven transitions, and a phone-setting change lands
 * immediately through the injected listener.
 *
 * Every I/O edge is injected, so the scheduling stays testable without
 * an Auto host.
 */
class CarAppearanceWatcher(
    private val read: () -> String,
    private val fix: () -> CarFix?,
    private val scheduler: CarScheduler,
    /** Registers a phone-setting listener; returns its unhook. Null when
     *  there is nothing to listen to. */
    private val listen: ((() -> Unit) -> () -> Unit)? = null,
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: () -> TimeZone = TimeZone::getDefault,
    /** The host's dark bit; null when unknown. */
    private val host: () -> Boolean? = { null },
) {
    companion object {
        const val TICK_MS = 60_000L
    }

    private val sinks = mutableListOf<(Boolean) -> Unit>()
    private var stopListening: (() -> Unit)? = null
    private var started = false

    /** The last resolved decision. */
    var dark: Boolean = resolve(read())
        private set
    // Read separately from the call above. apply compares against both fields, so a mode change
    // alone is enough to notify.
    var mode: String = read()
        private set

    fun addSink(sink: (Boolean) -> Unit) {
        sinks.add(sink)
    }

    fun removeSink(sink: (Boolean) -> Unit) {
        sinks.remove(sink)
    }

    fun start() {
        // Idempotent, so a second start neither hooks a second listener nor posts a second tick
        // chain.
        if (started) return
        started = true
        stopListening = listen?.invoke { apply("phoneSetting", onlyIfChanged = false) }
        // The first poll comes a full minute after start; until then the values from construction
        // stand.
        scheduler.postDelayed(tick, TICK_MS)
    }

    fun stop() {
        if (!started) return
        started = false
        stopListening?.invoke()
        stopListening = null
        scheduler.remove(tick)
    }

    /**
     * Re-resolve and notify. [onlyIfChanged] keeps the minute tick
     * silent unless the mode or the resolved appearance changed; the
     * phone-setting path always forwards.
     */
    fun apply(
        reason: String,
        onlyIfChanged: Boolean = false,
    ) {
        val newMode = read()
        val newDark = resolve(newMode)
        val changed = newDark != dark || newMode != mode
        if (onlyIfChanged && !changed) return
        // The minute tick is silent on purpose (a log per minute would
        // flood); changes log with the resolved host bit for diagnosis.
        if (changed || reason != "clock") {
            val h = host()?.let { " host=${if (it) 1 else 0}" } ?: ""
            CarLog.i("[aa] appearance policy mode=$newMode dark=${if (newDark) 1 else 0} reason=$reason$h")
        }
        // State is updated before sinks run, so a sink reading dark or mode sees the new decision.
        mode = newMode
        dark = newDark
        // Iterates a copy, so a sink may add or remove sinks while being notified.
        sinks.toList().forEach { it(newDark) }
    }

    private val tick: Runnable =
        object : Runnable {
            override fun run() {
                apply("clock", onlyIfChanged = true)
                // Reposts itself after the work, so the period is 60s plus the time apply takes.
                scheduler.postDelayed(this, TICK_MS)
            }
        }

    private fun resolve(mode: String): Boolean {
        // The fix is read once so lat and lng always come from the same fix.
        val f = fix()
        return CarAppearance.isDark(mode, clock(), zone(), f?.lat, f?.lng, host())
    }
}
