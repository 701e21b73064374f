// Stand-in for MapLibre's LayoutPropertyValue. MapLibre's native renderer can't run here, so this
// replaces the SDK's layout property value (how a layer is placed) with a plain pair.
package org.maplibre.android.style.layers

/** A layout property, such as "visibility", "text-size" or "text-font". */
class LayoutPropertyValue<T>(name: String, value: T?) : PropertyValue<T>(name, value)
