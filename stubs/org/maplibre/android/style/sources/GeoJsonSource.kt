// Stand-in for MapLibre's GeoJsonSource. MapLibre's native renderer can't run here, so this
// replaces the SDK's GeoJSON source with a holder of the last GeoJSON text it was given.
package org.maplibre.android.style.sources

/**
 * A GeoJSON source; [geoJson] is the latest text given, [updateCount] how many times it was set,
 * [options] the options it was built with.
 */
class GeoJsonSource @JvmOverloads constructor(
    id: String,
    geoJson: String? = null,
    val options: GeoJsonOptions = GeoJsonOptions(),
) : Source(id) {
    private var text: String? = geoJson

    /** The latest GeoJSON text, or null when none was given. */
    val geoJson: String? get() = text

    /** How many times [setGeoJson] has been called. */
    var updateCount: Int = 0
        private set

    fun setGeoJson(json: String) {
        text = json
        updateCount++
    }
}
