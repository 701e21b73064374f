package com.velvenix.liveev.car

/** Presents navigation notices on the head unit. */
interface CarNavigationNotifier {
    /**
     * alert is a per-call flag; the notice replaces nothing by itself.
     */
    fun show(notice: CarNavNotice, alert: Boolean)
    fun cancel()
}
