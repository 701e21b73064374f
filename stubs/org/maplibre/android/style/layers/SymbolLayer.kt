// Stand-in for MapLibre's SymbolLayer. MapLibre's native renderer can't run here, so this
// replaces the SDK's icon and label layer with a property store tied to its source id.
package org.maplibre.android.style.layers

/** A layer drawing icons and labels from the source [sourceId]. */
class SymbolLayer(id: String, val sourceId: String) : Layer(id) {
    /** "text-color": a colour string or an expression. */
    val textColor: PropertyValue<String> get() = read("text-color")

    /** "text-halo-width" in pixels, or an expression. */
    val textHaloWidth: PropertyValue<Float> get() = read("text-halo-width")

    /** "text-size" in pixels, or an expression. */
    val textSize: PropertyValue<Float> get() = read("text-size")

    /** "text-font": the font stack, or an expression. */
    val textFont: PropertyValue<Array<String>> get() = read("text-font")

    fun withProperties(vararg properties: PropertyValue<*>): SymbolLayer = apply { setProperties(*properties) }
}
