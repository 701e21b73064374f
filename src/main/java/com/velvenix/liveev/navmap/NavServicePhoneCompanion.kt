package com.velvenix.liveev.navmap

import java.lang.ref.WeakReference

/*
 * Singleton link to the phone NavMapLibreView registered by the service. Holds the view weakly
 * and notifies [onChanged] whenever the registered view changes.
 */
object NavServicePhoneCompanion {
    private var current: WeakReference<NavMapLibreView>? = null

    /** Диагностика: сколько раз service зарегистрировал phone surface. */
    private var incarnation = 0L

    fun getView(): NavMapLibreView? = current?.get()

    fun register(view: NavMapLibreView) {
        incarnation++
        current = WeakReference(view)
        NavCarMirrorLog.i("[cphub] service phone companion registered incarnation=$incarnation")
        onChanged?.invoke(view)
    }

    fun unregister(view: NavMapLibreView) {
        // Identity check, so a stale view unregistering late cannot clear a newer registration or
        // fire a spurious null.
        if (current?.get() === view) {
            current = null
            NavCarMirrorLog.i("[cphub] service phone companion unregistered")
            onChanged?.invoke(null)
        }
    }

    var onChanged: ((NavMapLibreView?) -> Unit)? = null
        set(value) {
            field = value
            // A new listener is called at once with the current view, or null, so it needs no
            // separate initial read.
            value?.invoke(current?.get())
        }
}
