// Stand-in for MapLibre's CircleLayer. MapLibre's native renderer can't run here, so this replaces
// the SDK's circle layer with a property store tied to its source id.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** A layer drawing circles from the source [sourceId], for the features its [filter] keeps. */
class CircleLayer(id: String, val sourceId: String) : Layer(id) {
    /** The feature filter, or null when every feature is drawn. */
    var filter: Expression? = null
        private set

    fun setFilter(filter: Expression) {
        this.filter = filter
    }

    fun withFilter(filter: Expression): CircleLayer = apply { setFilter(filter) }

    fun withProperties(vararg properties: PropertyValue<*>): CircleLayer = apply { setProperties(*properties) }
}
