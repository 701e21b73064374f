// Stand-in for MapLibre's SymbolLayer. MapLibre's native renderer can't run here, so this
// replaces the SDK's icon and label layer with a property store tied to its source id.
package org.maplibre.android.style.layers

/** A layer drawing icons and labels from the source [sourceId], for the features its [filter] keeps. */
class SymbolLayer(id: String, val sourceId: String) : Layer(id) {
    /** The feature filter, or null when every feature is drawn. */
    var filter: org.maplibre.android.style.expressions.Expression? = null
        private set

    fun setFilter(filter: org.maplibre.android.style.expressions.Expression) {
        this.filter = filter
    }

    fun withFilter(filter: org.maplibre.android.style.expressions.Expression): SymbolLayer = apply { setFilter(filter) }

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
