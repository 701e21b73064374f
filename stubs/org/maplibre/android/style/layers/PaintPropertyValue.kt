// Stand-in for MapLibre's PaintPropertyValue. MapLibre's native renderer can't run here, so this
// replaces the SDK's paint property value (how a layer is coloured and sized) with a plain pair.
package org.maplibre.android.style.layers

/** A paint property, such as "line-color" or "text-halo-width". */
class PaintPropertyValue<T>(name: String, value: T?) : PropertyValue<T>(name, value)
