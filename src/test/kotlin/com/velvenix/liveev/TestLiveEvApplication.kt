package com.velvenix.liveev

import com.velvenix.liveev.stubs.DiagnosticsEndpointStandIn

/**
 * The Application of every Robolectric test (Robolectric picks Test<name of the manifest's
 * Application> by itself): it points the diagnostics endpoint setting at the stand-in receiver on
 * this machine, and gives crashes a handler that doesn't end the test JVM, before the app starts.
 */
class TestLiveEvApplication : LiveEvApplication() {
    override fun onCreate() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes.add(error) }
        }
        getSharedPreferences("liveev_early_diagnostics", MODE_PRIVATE).edit()
            .putString(CarEarlyDiagnostics.ENDPOINT_HOST_KEY, endpoint.host)
            .putString(CarEarlyDiagnostics.FALLBACK_ADDRESSES_KEY, endpoint.address)
            .commit()
        super.onCreate()
    }

    companion object {
        /** The diagnostics endpoint of this test JVM. */
        val endpoint by lazy { DiagnosticsEndpointStandIn().apply { trustIt() } }

        /** Crashes that reached the last handler. */
        val crashes = mutableListOf<Throwable>()
    }
}
