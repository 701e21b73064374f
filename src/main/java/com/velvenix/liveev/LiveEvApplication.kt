package com.velvenix.liveev

import android.app.Application

/** The app's Application class, named in the manifest: starts the early diagnostics first. */
open class LiveEvApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CarEarlyDiagnostics.start(this)
    }
}
