// Stand-in for MapLibre's LineLayer. MapLibre's native renderer can't run here, so this replaces
// the SDK's line layer with a property store tied to its source id.
package org.maplibre.android.style.layers

/** A layer drawing lines from the source [sourceId]. */
class LineLayer(id: String, val sourceId: String) : Layer(id) {
    /** "line-color": a colour string such as "rgba(255, 0, 0, 1.0)", or an expression. */
    val lineColor: PropertyValue<String> get() = read("line-color")

    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { setProperties(*properties) }
}
