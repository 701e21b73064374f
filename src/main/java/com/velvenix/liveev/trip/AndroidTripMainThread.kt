package com.velvenix.liveev.trip

import android.os.Handler
import android.os.Looper

/** Android main-Looper adapter. */
object AndroidTripMainThread : TripMainThread {
  /**
   * Lazy, so the main Looper is first looked up on the first post, not when the object loads.
   */
  private val handler by lazy { Handler(Looper.getMainLooper()) }

  override val isCurrent: Boolean get() = Looper.myLooper() == Looper.getMainLooper()

  override fun post(work: Runnable) {
    handler.post(work)
  }

  override fun postDelayed(
    delayMillis: Long,
    work: Runnable,
  ) {
    handler.postDelayed(work, delayMillis)
  }
}
