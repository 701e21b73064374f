package com.velvenix.liveev.navmap

/**
 * The browse-mode user puck's rendered-pose + fix-glide state machine. The raw fix is not
 * shown directly: each fix RETARGETS rather than hard-snapping the puck, and the rendered
 * pose glides from its current position toward the new fix, so the marker moves in visible
 * steps with no snapback to raw between fixes.
 *
 * Pure/unit-testable (no clock side effects): every time is supplied as a `nowMs` reading.
 * The map layer reads the current render pose via [poseAt] and mutates this track (a) only
 * when a fix actually arrives (via [adopt]) and (b) to write back the drawn pose (via
 * [noteRendered]) — calling [adopt] from the per-frame path would retarget the glide every
 * frame and freeze it at its starting point.
 *
 * The first fix SNAPS (instant show) instead of gliding from nothing.
 */
internal class NavBrowsePuckTrack {

    var renderLat: Double? = null
        private set
    var renderLng: Double? = null
        private set
    var renderRot: Double = 0.0
        private set

    var fixLat: Double? = null
        private set
    var fixLng: Double? = null
        private set
    var fixRot: Double = 0.0
        private set
    private var fixAtMs: Double? = null

    var glideFromLat: Double = 0.0
        private set
    var glideFromLng: Double = 0.0
        private set
    var glideFromRot: Double = 0.0
        private set
    var glideStartMs: Double = 0.0
        private set
    var glideDurationMs: Double = 0.0
        private set

    /** True while a fix glide is in progress. */
    fun isGliding(): Boolean = glideDurationMs > 0

    /**
     * Adopts a fix. If it's a NON-identical fix (not the same snapshot re-evaluated), retargets
     * the glide from the CURRENT rendered pose toward it — or snaps instantly if there's no prior
     * rendered pose to glide FROM (the first fix). Returns whether a glide is still in progress
     * after applying the fix (false iff it snapped/completed).
     */
    fun adopt(lat: Double, lng: Double, rotation: Double, nowMs: Double): Boolean {
        val existingLat = fixLat
        val existingLng = fixLng
        // Coordinates within 1e-07 and rotation within 1e-06 of the stored fix count as the same
        // snapshot re-evaluated, so repeats never restart the glide.
        val isNewFix = existingLat == null ||
            existingLng == null ||
            Math.abs(existingLat - lat) > 1e-07 ||
            Math.abs(existingLng - lng) > 1e-07 ||
            Math.abs(fixRot - rotation) > 1e-06

        if (isNewFix) {
            val arrivedAtMillis = fixAtMs
            // The first fix passes an interval of 0.0.
            val measuredIntervalMs = if (arrivedAtMillis != null) nowMs - arrivedAtMillis else 0.0
            val fromLat = renderLat
            val fromLng = renderLng
            if (fromLat != null && fromLng != null) {
                glideDurationMs = navBrowsePuckGlideDurationMs(
                    fromLat,
                    fromLng,
                    lat,
                    lng,
                    measuredIntervalMs,
                )
                glideFromLat = fromLat
                glideFromLng = fromLng
            } else {
                // First fix — nothing to glide from; begin exactly at the fix.
                glideDurationMs = 0.0
                glideFromLat = lat
                glideFromLng = lng
            }
            // On the first fix the duration is zero, so the finish step below overwrites renderRot
            // with the fix rotation at once.
            glideFromRot = renderRot
            glideStartMs = nowMs
            fixLat = lat
            fixLng = lng
            fixRot = rotation
            // This is updated only on distinct fixes, so the next measured interval spans fix to
            // fix and ignores repeats.
            fixAtMs = nowMs
        }

        val duration = glideDurationMs
        // This also runs for repeated fixes. With glideStartMs 1000 and duration 400, re-adopting
        // the same fix at 1400 settles the pose on the fix and ends the glide.
        val finished = duration <= 0 || nowMs - glideStartMs >= duration
        if (finished) {
            glideDurationMs = 0.0
            renderLat = lat
            renderLng = lng
            renderRot = rotation
            return false
        }
        // While gliding, the render pose is left alone; the caller writes the drawn pose back
        // through noteRendered.
        return true
    }

    /** Writes the pose that was actually drawn back into the track's render pose. */
    fun noteRendered(lat: Double, lng: Double, rotation: Double) {
        // The next retarget glides from this pose rather than from the previous fix.
        renderLat = lat
        renderLng = lng
        renderRot = rotation
    }

    /**
     * The render pose to draw at `nowMs`: a point along the current glide, eased toward the fix
     * with the heading interpolated; or, with no glide in progress, the last rendered pose.
     */
    fun poseAt(nowMs: Double): Triple<Double, Double, Double> {
        val targetLat = fixLat
        val targetLng = fixLng
        val duration = glideDurationMs
        if (duration <= 0 || targetLat == null || targetLng == null) {
            // Before any render pose exists, this falls back to 0.0 for lat and lng.
            return Triple(renderLat ?: 0.0, renderLng ?: 0.0, renderRot)
        }
        val progress = navBrowsePuckGlideProgress(
            nowMs - glideStartMs,
            duration,
        )
        // For example, lat gliding from 10.0 to 10.2 gives 10.1 at progress 0.5.
        return Triple(
            glideFromLat + (targetLat - glideFromLat) * progress,
            glideFromLng + (targetLng - glideFromLng) * progress,
            navBrowsePuckHeadingDegrees(
                glideFromRot,
                fixRot,
                progress,
            ),
        )
    }

    /** Clears all render/glide state. */
    fun reset() {
        renderLat = null
        renderLng = null
        renderRot = 0.0
        fixLat = null
        fixLng = null
        fixRot = 0.0
        fixAtMs = null
        glideFromLat = 0.0
        glideFromLng = 0.0
        glideFromRot = 0.0
        glideStartMs = 0.0
        glideDurationMs = 0.0
    }
}
