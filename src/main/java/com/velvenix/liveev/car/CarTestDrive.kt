package com.velvenix.liveev.car

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Test-drive vehicle. Inert until latched by [arm]. When started it synthesizes
 * the vehicle's motion along the current route, walking the polyline geometry
 * ([route] = [lat, lng, lat, lng, …]) at [STEP_METERS] per [TICK_MS] tick and
 * emitting [CarFix]es through [emit].
 *
 * On its way it stops at every pending stop ([setStops]) until the stop wait
 * ends: a hold being released ([setHeld]), the stop dropping out of the pending
 * stops, or [STOP_WAIT_TIMEOUT_MS] elapsing. An armed detour ([armDetour])
 * turns [DETOUR_TURN_DEGREES] off the current heading, drives [DETOUR_METERS]
 * off route and then waits; a new route from [onRoute] is either rejoined
 * directly (within [REJOIN_TOLERANCE_METERS]) or reached by a straight JOIN leg.
 * [override] is switched on while the test drive runs.
 */
internal class CarTestDrive(
    private val scheduler: CarScheduler,
    private val emit: (CarFix) -> Unit,
    private val override: (Boolean) -> Unit,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
) {
    /** Position hold in place (no frames advance). */
    var paused = false
        private set
    var latched = false
        private set
    var running = false
        private set

    enum class Motion { DRIVE, DETOUR, OFF_ROUTE_WAIT, JOIN, PARKED, STOP_WAIT }

    var motion = Motion.DRIVE
        private set
    var held = false
        private set

    /** The planned stop currently being waited at; null outside a stop wait. */
    var waitingStopId: String? = null
        private set
    var emitted = 0
        private set
    private var detourArmed = false

    private var route: DoubleArray = DoubleArray(0)
    private var cumulative: DoubleArray = DoubleArray(0)
    // Stays within 0..totalMeters; driveStep clamps it at the route end.
    private var progress = 0.0 // meters along the polyline

    var lat = 0.0
        private set
    var lng = 0.0
        private set
    var bearing = 0.0
        private set
    private var detourLeft = 0.0
    private var detourHeading = 0.0
    // MAX_VALUE keeps the detour from firing until armDetour sets a point.
    private var detourAtProgress = Double.MAX_VALUE
    private var joinLat = 0.0
    private var joinLng = 0.0
    private var joinAlong = 0.0

    /** When the current stop wait began, for the timeout. */
    private var waitStartedMs = 0L
    private var pendingStops: List<CarTripStop> = emptyList()
    private val visitedStops = HashSet<String>()
    private var heldStopId: String? = null

    private val tick = Runnable { onTick() }

    /** Latch the test drive (idempotent). */
    fun arm(): Boolean {
        if (latched) return false
        latched = true
        CarLog.i("[aa] testDrive armed")
        return true
    }

    /**
     * Begin the drive. The vehicle is placed on the route at the projection of
     * ([fromLat], [fromLng]) when given, else at the route start, and the
     * have-fix override is switched on.
     *
     * @return false when not latched or the geometry is unusable.
     */
    fun start(
        tripId: String?,
        coordinates: DoubleArray,
        fromLat: Double? = null,
        fromLng: Double? = null,
    ): Boolean {
        // Four values is the minimum for two points, i.e. one segment.
        if (!latched || coordinates.size < 4) return false
        // tripId and the from position are ignored on this path.
        if (running) {
            // Already running: treat start() as a route update.
            onRoute(coordinates)
            return true
        }
        setRoute(coordinates)
        // Stops visited on a previous drive become tourable again.
        visitedStops.clear()
        waitingStopId = null
        progress =
            if (fromLat != null && fromLng != null) project(fromLat, fromLng).along else 0.0

        val headAt = pointAt(progress)
        lat = headAt.first
        lng = headAt.second
        bearing = bearingAt(progress)
        motion = Motion.DRIVE
        held = false
        paused = false
        running = true
        override.invoke(true)
        CarLog.i(
            "[aa] testDrive start trip=${tripId ?: "-"} pts=${route.size / 2} diagnostics=local",
        )
        emitFix(0.0) // immediate first fix, then tick
        scheduler.postDelayed(tick, TICK_MS)
        return true
    }

    /** Route update. While parked or in a stop wait only the along-position is
     *  snapped onto the new route, and only when it is near; otherwise the
     *  vehicle rejoins the route directly when near or drives a JOIN leg to its
     *  nearest point. No-op when not running or the geometry is unusable. */
    fun onRoute(coordinates: DoubleArray) {
        if (!running || coordinates.size < 4) return
        setRoute(coordinates)
        val nearest = project(lat, lng)
        CarLog.i(
            "[aa] testDrive route pts=${route.size / 2} joinMeters=${nearest.distance.toInt()} " +
                "along=${nearest.along.toInt()}",
        )
        when (motion) {
            // A new route never restarts a parked vehicle or cuts a stop wait short; motion is
            // left unchanged.
            Motion.PARKED, Motion.STOP_WAIT -> {
                if (nearest.distance <= REJOIN_TOLERANCE_METERS) progress = nearest.along
            }
            else -> joinOrDrive(nearest)
        }
    }

    /** Re-arm motion toward [to]: drive onward when already on the route, else
     *  drive a JOIN leg to it. */
    private fun joinOrDrive(to: Projection) {
        if (to.distance <= REJOIN_TOLERANCE_METERS) {
            progress = to.along
            motion = Motion.DRIVE
        } else {
            joinLat = to.lat
            joinLng = to.lng
            joinAlong = to.along
            motion = Motion.JOIN
        }
    }

    /** Planned stops for the model driver (ordered trip stops; completed ids
     *  are never toured). While waiting at a stop, that stop dropping out of the
     *  pending stops ends the wait. */
    fun setStops(
        ordered: List<CarTripStop>,
        completed: Set<String>,
    ) {
        pendingStops = ordered.filterNot { it.id in completed }
        val waiting = waitingStopId ?: return
        // Only a wait whose stop has left the pending list ends here; other stop changes take
        // effect at the next drive step.
        if (!running || pendingStops.any { it.id == waiting }) return
        endStopWait("completed")
    }

    /** Phone hold state. Holding freezes the vehicle in place; releasing marks
     *  the held stop visited and ends a stop wait. */
    fun setHeld(
        isHeld: Boolean,
        stopId: String?,
    ) {
        // Repeated calls with the same state are ignored, so a hold's stop id is only taken on the
        // transition into the hold.
        if (!running || isHeld == held) return
        held = isHeld
        CarLog.i(if (isHeld) "[aa] testDrive hold stop=${stopId ?: "-"}" else "[aa] testDrive continue")
        if (isHeld) {
            heldStopId = stopId
            return
        }
        heldStopId?.let { visitedStops.add(it) } // never re-tour the held stop
        heldStopId = null
        if (motion == Motion.STOP_WAIT) endStopWait("continued")
    }

    /** Phone pause state: stop advancing in place (position-hold). */
    fun setPaused(isPaused: Boolean) {
        if (!running || isPaused == paused) return
        paused = isPaused
        CarLog.i("[aa] testDrive ${if (isPaused) "pause" else "resume"}")
    }

    /**
     * Arm a detour: after a further [DETOUR_AFTER_METERS] along the route the
     * vehicle turns [DETOUR_TURN_DEGREES] off its heading, drives
     * [DETOUR_METERS] off route and waits for a new route via [onRoute]. One-shot.
     */
    fun armDetour() {
        detourArmed = true
        // While running this is relative to the current progress; otherwise it is an absolute 1000
        // m along the route. If start() places the vehicle beyond that point, the detour fires on
        // the first drive tick.
        detourAtProgress = if (running) progress + DETOUR_AFTER_METERS else DETOUR_AFTER_METERS
        CarLog.i("[aa] testDrive detour armed afterMeters=${DETOUR_AFTER_METERS.toInt()}")
    }

    fun stop(reason: String) {
        // latched survives a stop, so start() can run again; only reset() unlatches.
        if (!running) return
        running = false
        scheduler.remove(tick)
        held = false
        paused = false
        waitingStopId = null
        heldStopId = null
        override.invoke(false)
        CarLog.i("[aa] testDrive end reason=$reason emitted=$emitted")
    }

    /** Fully unlatch — back to the inert state. */
    fun reset() {
        stop("destroy")
        latched = false
        detourArmed = false
        pendingStops = emptyList()
        visitedStops.clear()
    }

    val detourPending get() = detourArmed
    // DRIVE, DETOUR and JOIN count as moving unless held or paused.
    val stationary get() = held || paused || motion == Motion.PARKED || motion == Motion.OFF_ROUTE_WAIT || motion == Motion.STOP_WAIT

    private fun setRoute(coordinates: DoubleArray) {
        // An odd trailing value is dropped: 7 values become 6, i.e. 3 points. cumulative[p] is the
        // distance in meters from the first point to point p, so cumulative[0] is 0.
        route = coordinates.copyOf(coordinates.size - coordinates.size % 2)
        val points = route.size / 2
        cumulative = DoubleArray(points)
        for (p in 1 until points) {
            cumulative[p] =
                cumulative[p - 1] +
                CarTripWire.distanceMeters(
                    route[(p - 1) * 2],
                    route[(p - 1) * 2 + 1],
                    route[p * 2],
                    route[p * 2 + 1],
                )
        }
    }

    /** The nearest point on the route polyline to (lat, lng), in polyline
     *  coordinates. Works in a locally scaled lat/lng plane (distances are
     *  computed by [CarTripWire]). */
    private fun project(
        pLat: Double,
        pLng: Double,
    ): Projection {
        val points = route.size / 2
        // Seeded with the first vertex, so a route whose segments are all zero-length still yields
        // a projection.
        var best = Projection(0.0, route[0], route[1], CarTripWire.distanceMeters(pLat, pLng, route[0], route[1]))
        for (p in 0 until points - 1) {
            val ax = route[p * 2]
            val ay = route[p * 2 + 1]
            val bx = route[p * 2 + 2]
            val by = route[p * 2 + 3]
            // The segment is flattened onto a local plane. Here ax/bx hold latitudes and ay/by
            // longitudes, and the longitude delta is scaled by the cosine of the segment's start
            // latitude so that both axes are roughly proportional to meters.
            val cosLat = cos(PI * ax / 180.0)
            val dLng = by - ay
            val dx = dLng * cosLat
            val dy = bx - ax
            val segLen2 = dx * dx + dy * dy
            // t is the fraction along the segment where the perpendicular lands, clamped to [0, 1]
            // so the point never leaves the segment. A zero-length segment projects onto its
            // start.
            val t =
                if (segLen2 <= 0.0) {
                    0.0
                } else {
                    ((((pLng - ay) * cosLat) * dx + (pLat - ax) * dy) / segLen2).coerceIn(0.0, 1.0)
                }
            val px = ax + dy * t
            val py = ay + dLng * t
            val d = CarTripWire.distanceMeters(pLat, pLng, px, py)
            // The strict comparison keeps the earliest segment on ties, so a point at a shared
            // vertex takes the lower along.
            if (d < best.distance) {
                // Example: cumulative[p] = 100 m, cumulative[p + 1] = 150 m and t = 0.4 give along
                // = 120 m.
                val along = cumulative[p] + (cumulative[p + 1] - cumulative[p]) * t
                best = Projection(along, px, py, d)
            }
        }
        return best
    }

    /** The nearest unvisited stop at or ahead of the vehicle, with its
     *  projection onto the route. */
    private fun nextStop(): Pair<CarTripStop, Projection>? {
        var best: Pair<CarTripStop, Projection>? = null
        for (stop in pendingStops) {
            if (stop.id in visitedStops) continue
            val onRoute = project(stop.lat, stop.lng)
            // The 0.5 m slack keeps a stop projected at, or marginally behind, the current
            // progress from being skipped through rounding.
            if (onRoute.along < progress - 0.5) continue // behind us
            // Among stops ahead, the one earliest along the route wins, regardless of list order.
            if (best == null || onRoute.along < best.second.along) best = stop to onRoute
        }
        return best
    }

    private fun endStopWait(reason: String) {
        val stopId = waitingStopId ?: return
        waitingStopId = null
        // Marking the stop visited keeps nextStop from halting at it again right after the wait.
        visitedStops.add(stopId)
        CarLog.i("[aa] testDrive stop wait end id=$stopId reason=$reason")
        // The vehicle normally sits on the route at the stop, so this resumes DRIVE. If a route
        // update left it beyond tolerance, a JOIN leg follows instead.
        if (motion == Motion.STOP_WAIT) joinOrDrive(project(lat, lng))
    }

    private fun onTick() {
        // A tick already queued when stop() ran returns here without reposting, which ends the
        // loop.
        if (!running) return
        val frozen = held || paused
        var advance = 0.0
        when {
            // Held and paused ticks, and PARKED or OFF_ROUTE_WAIT ticks, still emit a zero-speed
            // fix.
            frozen -> Unit
            motion == Motion.DRIVE -> advance = driveStep()
            motion == Motion.DETOUR -> advance = detourStep()
            motion == Motion.JOIN -> advance = joinStep()
            motion == Motion.STOP_WAIT -> stopWaitTimeout()
        }
        emitFix(advance)
        scheduler.postDelayed(tick, TICK_MS)
    }

    private fun stopWaitTimeout() {
        val stopId = waitingStopId ?: return
        // Measured on the scheduler clock: the wait ends on the first tick at least 60 000 ms
        // after it began.
        if (scheduler.elapsedMs() - waitStartedMs < STOP_WAIT_TIMEOUT_MS) return
        CarLog.w("[aa] testDrive stop wait timeout id=$stopId after ${STOP_WAIT_TIMEOUT_MS}ms (no hold)")
        endStopWait("timeout")
    }

    /** ROUTE: advance toward the next reachable stop and halt AT it for the
     *  wait window; the detour fires one-shot once past its arm point. */
    private fun driveStep(): Double {
        // The detour is checked before stops, so once its arm point is passed it fires even when a
        // stop lies within the next step.
        if (detourArmed && progress >= detourAtProgress) {
            detourArmed = false
            motion = Motion.DETOUR
            detourLeft = DETOUR_METERS
            // Example: bearing 300 gives (300 + 85) % 360 = 25 degrees.
            detourHeading = (bearing + DETOUR_TURN_DEGREES) % 360.0
            CarLog.i("[aa] testDrive detour heading=${detourHeading.toInt()} meters=${DETOUR_METERS.toInt()}")
            return detourStep()
        }
        val next = nextStop()
        // Halts when the stop is reachable this tick. At progress 100 m with a stop at 108 m, the
        // vehicle stops at 108 m instead of moving on to 111.5 m.
        if (next != null && progress + STEP_METERS >= next.second.along) {
            progress = next.second.along // halt exactly at the stop
            lat = pointAt(progress).first
            lng = pointAt(progress).second
            bearing = bearingAt(progress)
            motion = Motion.STOP_WAIT
            waitingStopId = next.first.id
            waitStartedMs = scheduler.elapsedMs()
            CarLog.i(
                "[aa] testDrive stop wait id=${next.first.id} alongMeters=${progress.toInt()} " +
                    "offRouteMeters=${next.second.distance.toInt()}",
            )
            // Zero speed makes this tick's fix carry no bearing.
            return 0.0
        }
        progress = min(totalMeters, progress + STEP_METERS)
        lat = pointAt(progress).first
        lng = pointAt(progress).second
        bearing = bearingAt(progress)
        if (progress >= totalMeters) {
            motion = Motion.PARKED
            CarLog.i("[aa] testDrive park reason=arrived")
            return 0.0
        }
        return STEP_METERS
    }

    /**
     * DETOUR: drive [DETOUR_METERS] off the route, then the vehicle stops
     * off-route and waits for a new route via [onRoute].
     */
    private fun detourStep(): Double {
        // The last step is shortened so the excursion totals exactly DETOUR_METERS: 300 m is 26
        // steps of 11.5 m plus 1 m.
        val step = min(STEP_METERS, detourLeft)
        val moved = offset(lat, lng, detourHeading, step)
        lat = moved.first
        lng = moved.second
        bearing = detourHeading
        detourLeft -= step
        if (detourLeft <= 0.0) {
            motion = Motion.OFF_ROUTE_WAIT
            CarLog.i("[aa] testDrive offRoute wait (for a new route)")
        }
        return STEP_METERS
    }

    /** Drive one step toward the new route's near point; on reaching it continue on the route. */
    private fun joinStep(): Double {
        // These locals shadow the position properties: lat/lng are the join target,
        // this.lat/this.lng the vehicle.
        val lat = joinLat
        val lng = joinLng
        // Within one step of the join point, the vehicle snaps onto it and resumes driving from
        // joinAlong.
        if (CarTripWire.distanceMeters(this.lat, this.lng, lat, lng) <= STEP_METERS) {
            this.lat = lat
            this.lng = lng
            progress = joinAlong
            bearing = bearingAt(progress)
            motion = Motion.DRIVE
            CarLog.i("[aa] testDrive joined along=${joinAlong.toInt()}")
            return STEP_METERS
        }
        val heading = bearingBetween(this.lat, this.lng, lat, lng)
        val moved = offset(this.lat, this.lng, heading, STEP_METERS)
        this.lat = moved.first
        this.lng = moved.second
        bearing = heading
        return STEP_METERS
    }

    /** Emit the vehicle's current position at [speed]. The fix bearing and its
     *  accuracy are only reported while moving. */
    private fun emitFix(speed: Double) {
        // Speeds of 1 m/s or less drop the bearing and bearing accuracy; every zero-speed fix from
        // a hold or wait falls here.
        val moving = speed > 1.0
        emitted++
        emit(
            CarFix(
                lat,
                lng,
                ACCURACY_METERS,
                if (moving) bearing else null,
                scheduler.elapsedMs(),
                nowEpochMs(),
                speed,
                bearing,
                null,
                SPEED_ACCURACY,
                if (moving) BEARING_ACCURACY else null,
                null,
            ),
        )
    }

    /** Route position at [meters] along the polyline (interpolated within the
     *  containing segment). */
    private fun pointAt(meters: Double): Pair<Double, Double> {
        val segment = segmentIndexAt(meters)
        val span = cumulative[segment + 1] - cumulative[segment]
        val t = if (span <= 0.0) 0.0 else ((meters - cumulative[segment]) / span).coerceIn(0.0, 1.0)
        val aLat = route[segment * 2]
        val aLng = route[segment * 2 + 1]
        val bLat = route[segment * 2 + 2]
        val bLng = route[segment * 2 + 3]
        return (aLat + (bLat - aLat) * t) to (aLng + (bLng - aLng) * t)
    }

    /** Segment travel bearing at [meters]; falls back to the last bearing
     *  across zero-length co-located vertices. */
    private fun bearingAt(meters: Double): Double {
        val points = route.size / 2
        var segment = segmentIndexAt(meters)
        // Zero-length segments from duplicated vertices have no direction, so the search moves on
        // to the next segment with length.
        while (segment < points - 2 && cumulative[segment + 1] - cumulative[segment] <= 0.0) segment++
        if (cumulative[segment + 1] - cumulative[segment] <= 0.0) return bearing
        return bearingBetween(
            route[segment * 2],
            route[segment * 2 + 1],
            route[segment * 2 + 2],
            route[segment * 2 + 3],
        )
    }

    private fun segmentIndexAt(meters: Double): Int {
        val points = route.size / 2
        if (points < 2) return 0
        var segment = 0
        // Picks the first segment whose end lies at or beyond meters, always within 0..points - 2.
        // Past the route end it stays on the last segment, and pointAt clamps t there.
        while (segment < points - 2 && cumulative[segment + 1] < meters) segment++
        return segment
    }

    private data class Projection(val along: Double, val lat: Double, val lng: Double, val distance: Double)

    // Zero for an empty route; otherwise the length in meters to the last point.
    private val totalMeters get() = cumulative.lastOrNull() ?: 0.0

    // STEP_METERS is a separate literal equal to SPEED_METERS_PER_SECOND times TICK_MS in seconds
    // (11.5 × 1 s). Changing the tick or the speed needs it updated to match.
    companion object {
        /** Advance + emit cadence. */
        const val TICK_MS = 1_000L

        /** Per-tick travel step at [SPEED_METERS_PER_SECOND]. */
        const val STEP_METERS = 11.5

        /** Nominal ground speed (m/s). */
        const val SPEED_METERS_PER_SECOND = 11.5

        /** Position accuracy (m) reported with each fix. */
        const val ACCURACY_METERS = 8.0

        /** Bearing accuracy (degrees) reported with the fix while moving. */
        const val BEARING_ACCURACY = 5.0

        /** Speed accuracy (m/s) reported with the fix. */
        const val SPEED_ACCURACY = 0.5

        /** Distance past the arm point after which the detour fires. */
        const val DETOUR_AFTER_METERS = 1_000.0

        /** Off-route excursion length before waiting for a new route. */
        const val DETOUR_METERS = 300.0

        /** Heading change the detour turns off the current bearing. */
        const val DETOUR_TURN_DEGREES = 85.0

        /**
         * A new route whose near point is within this distance of the vehicle is
         * rejoined directly; beyond it the vehicle drives a JOIN leg to the route.
         */
        const val REJOIN_TOLERANCE_METERS = 30.0

        /** How long a STOP_WAIT holds before ending without a phone hold. */
        const val STOP_WAIT_TIMEOUT_MS = 60_000L

        /** Initial great-circle bearing from (lat1,lng1) to (lat2,lng2), degrees, [0,360). */
        fun bearingBetween(
            lat1: Double,
            lng1: Double,
            lat2: Double,
            lng2: Double,
        ): Double {
            val phi1 = lat1 * PI / 180.0
            val phi2 = lat2 * PI / 180.0
            val dLng = (lng2 - lng1) * PI / 180.0
            val y = sin(dLng) * cos(phi2)
            val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLng)
            // Adding 360 before the modulo maps atan2's -180..180 range into [0, 360), so -90
            // becomes 270.
            return (atan2(y, x) * 180.0 / PI + 360.0) % 360.0
        }

        /**
         * A point [meters] from (lat, lng) along [bearingDegrees], using a local
         * equirectangular approximation.
         */
        fun offset(
            lat: Double,
            lng: Double,
            bearingDegrees: Double,
            meters: Double,
        ): Pair<Double, Double> {
            val b = bearingDegrees * PI / 180.0
            val dLat = meters * cos(b) / EARTH_RADIUS_METERS * 180.0 / PI
            // The cosine is floored at 1e-6 so the longitude step stays finite at the poles.
            // Example: 11.5 m due north moves about 0.000103 degrees of latitude.
            val dLng = meters * sin(b) / (EARTH_RADIUS_METERS * cos(lat * PI / 180.0).coerceAtLeast(1e-6)) * 180.0 / PI
            return (lat + dLat) to (lng + dLng)
        }

        private const val EARTH_RADIUS_METERS = 6_371_008.8
    }
}
