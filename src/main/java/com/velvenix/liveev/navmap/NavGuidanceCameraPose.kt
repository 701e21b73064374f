package com.velvenix.liveev.navmap

/** Screen insets of a guidance camera, in pixels. */
internal data class NavGuidanceCameraPadding(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double,
)

/** A guidance camera: center, zoom, pitch, heading and the padding that places the center. */
internal data class NavGuidanceCameraPose(
    val center: NavGeoPoint,
    val zoom: Double,
    val pitchDegrees: Double,
    val headingDegrees: Double,
    val padding: NavGuidanceCameraPadding,
) {
    /** True when the center is a valid coordinate and every other value is finite. */
    val isFinite: Boolean
        get() = center.isFiniteNavCoordinate() &&
            listOf(zoom, pitchDegrees, headingDegrees, padding.left, padding.top, padding.right, padding.bottom)
                .all { it.isFinite() }
}

/** Who writes the map camera; while guidance entry is armed only some owners may write it. */
internal enum class NavGuidanceCameraWriteOwner {
    DISPLAY_FOLLOW,
    GUIDANCE_TAKEOVER,
    TERMINAL_EXIT,
    BROWSE_BOOTSTRAP,
    BROWSE_FOLLOW,
    GESTURE,
    OVERVIEW_FIT,
    MANEUVER_PREVIEW,
    MANUAL_RECOVERY,
    MOVE_CAMERA,
}
