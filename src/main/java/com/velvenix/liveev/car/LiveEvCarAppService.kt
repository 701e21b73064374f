/*
 * Car host entry point: only hosts listed in the allowlist array resource are accepted, and each
 * session request gets a new LiveEvCarSession.
 */
package com.velvenix.liveev.car

import androidx.car.app.CarAppService
import androidx.car.app.R
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

class LiveEvCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator {
        return HostValidator.Builder(applicationContext)
            .addAllowedHosts(R.array.hosts_allowlist_sample)
            .build()
    }

    override fun onCreateSession(): Session = LiveEvCarSession()
}
