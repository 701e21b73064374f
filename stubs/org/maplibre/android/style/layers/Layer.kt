// Stand-in for MapLibre's Layer. MapLibre's native renderer can't run here, so this replaces the
// SDK's style layer with a plain store of the property values set on it.
package org.maplibre.android.style.layers

/**
 * A style layer named [id]. [setProperties] keeps each value by property name (the latest wins,
 * including a null value), and [properties] reads them back.
 */
abstract class Layer(val id: String) {
    private val values = linkedMapOf<String, PropertyValue<*>>()

    /** Every property value set so far, by property name, in the order first set. */
    val properties: Map<String, PropertyValue<*>> get() = LinkedHashMap(values)

    fun setProperties(vararg properties: PropertyValue<*>) {
        for (property in properties) values[property.name] = property
    }

    /** The value last set for [name], or null when it was never set. */
    fun getProperty(name: String): PropertyValue<*>? = values[name]

    /** "visibility": what was set, or [Property.VISIBLE] (the style default) when never set. */
    val visibility: PropertyValue<String>
        get() = stored("visibility") ?: LayoutPropertyValue("visibility", Property.VISIBLE)

    /**
     * The value set for [name] typed as the property's type, or a null-valued one when never set
     * (the stand-in does not know the style spec's defaults). An expression value keeps its
     * [Expression][org.maplibre.android.style.expressions.Expression] inside whatever [T] says.
     */
    protected fun <T> read(name: String): PropertyValue<T> = stored(name) ?: PropertyValue(name, null)

    @Suppress("UNCHECKED_CAST")
    private fun <T> stored(name: String): PropertyValue<T>? = values[name] as PropertyValue<T>?

    override fun toString(): String = "${javaClass.simpleName}($id)"
}
