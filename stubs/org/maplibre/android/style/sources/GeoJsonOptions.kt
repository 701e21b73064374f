// Stand-in for MapLibre's GeoJsonOptions. MapLibre's native renderer can't run here, so this
// replaces the SDK's GeoJSON source options with a holder of the one option the app sets.
package org.maplibre.android.style.sources

/** Options of a [GeoJsonSource]; [lineMetrics] must be on for a line-gradient to draw. */
class GeoJsonOptions {
    var lineMetrics: Boolean = false
        private set

    fun withLineMetrics(lineMetrics: Boolean): GeoJsonOptions = apply { this.lineMetrics = lineMetrics }
}
