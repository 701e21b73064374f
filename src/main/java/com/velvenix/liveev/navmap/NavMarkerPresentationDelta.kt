/*
 * Holds an optional patch of marker scale, opacity and badge, read from a loosely typed map. Null
 * fields keep the underlying value when the patch is applied or merged.
 */
package com.velvenix.liveev.navmap

internal data class NavMarkerPresentationDelta(
    val scale: Double? = null,
    val opacity: Double? = null,
    val badge: String? = null,
) {
    val isEmpty: Boolean
        get() = scale == null && opacity == null && badge == null

    fun appliedTo(base: NavMarkerPresentation): NavMarkerPresentation =
        NavMarkerPresentation(
            scale = scale ?: base.scale,
            opacity = opacity ?: base.opacity,
            badge = badge ?: base.badge,
        )

    /** Fields absent in `other` keep this delta's values, explicit values overwrite. */
    fun merging(other: NavMarkerPresentationDelta): NavMarkerPresentationDelta =
        NavMarkerPresentationDelta(
            scale = other.scale ?: scale,
            opacity = other.opacity ?: opacity,
            badge = other.badge ?: badge,
        )

    companion object {
        fun parse(raw: Any?): NavMarkerPresentationDelta {
            // Any input that is not a map gives an empty delta.
            val map = raw as? Map<*, *> ?: return NavMarkerPresentationDelta()
            // Non-finite values are dropped and negatives clamp to 0, so -2 becomes 0.0.
            val scale = (map["scale"] as? Number)?.toDouble()?.takeIf { it.isFinite() }
                ?.let { maxOf(0.0, it) }
            // The "opacity" key wins over "op", and the value is clamped to 0..1, so 1.7 becomes
            // 1.0.
            val opacity = ((map["opacity"] as? Number) ?: (map["op"] as? Number))
                ?.toDouble()?.takeIf { it.isFinite() }
                ?.let { minOf(1.0, maxOf(0.0, it)) }
            val badge = map["badge"] as? String
            return NavMarkerPresentationDelta(scale, opacity, badge)
        }
    }
}
