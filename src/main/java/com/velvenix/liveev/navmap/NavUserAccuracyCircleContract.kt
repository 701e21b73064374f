package com.velvenix.liveev.navmap

import org.maplibre.android.style.expressions.Expression

/**
 * Contract for the user accuracy circle layer: row key, source property and the zoom-scaled
 * radius expression.
 */
internal object NavUserAccuracyCircleContract {
    /** Row key holding the accuracy radius at map zoom 0. */
    const val PAYLOAD_KEY = "accuracyRadiusAtZoom0"
    /** Compact source-local property consumed by [radiusExpression]. */
    const val RADIUS_KEY = "acc0"
    const val LAYER_ID = "user-accuracy-circle"
    /**
     * Fill and edge opacities are fractions from 0 to 1, and the fill is fainter than the edge.
     */
    const val FILL_OPACITY = 0.16
    const val EDGE_OPACITY = 0.45

    /**
     * Missing, non-numeric, NaN, infinite, zero or negative values all become 0.0, so the radius
     * is always finite and non-negative.
     */
    fun radiusAtZoom0(row: Map<*, *>): Double =
        (row[PAYLOAD_KEY] as? Number)?.toDouble()
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: 0.0

    /** Exponential scaling: the radius doubles with each MapLibre zoom step. */
    fun radiusExpression(): Expression = Expression.interpolate(
        Expression.exponential(2),
        Expression.zoom(),
        Expression.stop(0, Expression.get(RADIUS_KEY)),
        Expression.stop(
            24,
            Expression.product(
                Expression.get(RADIUS_KEY),
                Expression.literal(1 shl 24),
            ),
        ),
    )
}
