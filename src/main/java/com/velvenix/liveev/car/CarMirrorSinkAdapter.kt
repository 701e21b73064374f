package com.velvenix.liveev.car

import com.velvenix.liveev.navmap.NavCarMirrorRole
import com.velvenix.liveev.navmap.NavCarMirrorSink

/**
 * Delivers [NavCarMirrorSink] callbacks to [CarMapDriver]. Mirrored
 * commands hop once onto the driver scheduler unless they arrive inside
 * a synchronous apply, where they run in place. Capability reads answer
 * directly. Every delivery checks that this sink still owns the driver.
 */
internal class CarMirrorSinkAdapter(private val driver: CarMapDriver, private val scheduler: CarScheduler) :
    NavCarMirrorSink {
    /**
     * Nesting depth of begin/endSynchronousApply. Any value above zero means a synchronous apply
     * is in progress.
     */
    private var syncDepth = 0

    override fun applyMirrored(
        method: String,
        args: Any?,
        onResult: ((Any?) -> Unit)?,
    ) {
        // Inside a synchronous apply the command runs in place, so it is applied before that apply
        // returns.
        if (syncDepth > 0) {
            deliver(method, args, onResult)
        } else {
            scheduler.post { deliver(method, args, onResult) }
        }
    }

    private fun deliver(
        method: String,
        args: Any?,
        onResult: ((Any?) -> Unit)?,
    ) {
        // A sink that no longer owns the driver still completes onResult with null, so callers
        // waiting on a result are not left hanging.
        if (!driver.isMirrorSink(this)) {
            onResult?.invoke(null)
            return
        }
        // Ownership and role are read when the command runs, not when it was posted. Commands
        // inside a synchronous apply go to applyMirrored even in the browse role.
        if (driver.mirrorRole == NavCarMirrorRole.BROWSE && syncDepth == 0) {
            // In the browse role, asynchronous phone commands take the
            // phone-browse path.
            driver.applyPhoneBrowse(method, args, onResult)
        } else {
            driver.applyMirrored(method, args, onResult)
        }
    }

    override fun beginSynchronousApply() {
        syncDepth++
    }

    override fun endSynchronousApply() {
        // An unmatched end call is clamped at zero instead of going negative.
        if (syncDepth > 0) syncDepth--
    }

    // Capability reads stay synchronous.
    override val userOwnsCamera get() = driver.mirrorUserOwnsCamera
    override val greatestMotionEpochForServiceAdmission: Int get() = driver.mirrorMotionEpochFloor()

    // Role changes reach the driver only while this sink owns it.
    override fun onMirrorRoleChanged(role: NavCarMirrorRole) {
        if (driver.isMirrorSink(this)) driver.onMirrorRoleChanged(role)
    }

    override fun armTakeoverSynchronously(
        cameraGeneration: Long,
        motionEpoch: Int?,
        overviewVehicle: Map<String, Any?>?,
    ): Boolean {
        // Decline when this sink no longer owns the driver.
        if (!driver.isMirrorSink(this)) return false
        return driver.armPhoneTakeover(cameraGeneration, overviewVehicle)
    }

    // Anchor reassertion runs immediately, without the scheduler hop.
    override fun reassertAnchor() {
        if (driver.isMirrorSink(this)) driver.mirrorReassertAnchor()
    }

    // Runs immediately: an active phone navigation fits the mirrored
    // overview, otherwise the phone-browse fit is used.
    override fun fitOverview(
        points: DoubleArray,
        source: String,
    ) {
        if (!driver.isMirrorSink(this)) return
        if (driver.phoneNavActive) driver.mirrorFitOverview(points) else driver.phoneBrowseFit(points, source)
    }

    // Icon capability checks are answered directly, without the scheduler hop.
    override fun hasReceivedIcon(name: String): Boolean = driver.isMirrorSink(this) && driver.viewHasIcon(name)

    /**
     * Every adapter built for the same driver returns the same token.
     */
    override val ownerToken: Any get() = driver

    override fun onPhoneBrowseRouteGone() {
        // Ownership is checked when the posted task runs, so a sink replaced before then does
        // nothing.
        scheduler.post { if (driver.isMirrorSink(this)) driver.onPhoneBrowseRouteGone() }
    }

    override fun onPhoneBrowseGone() {
        scheduler.post { if (driver.isMirrorSink(this)) driver.onPhoneBrowseGone() }
    }
}
