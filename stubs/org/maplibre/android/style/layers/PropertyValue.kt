// Stand-in for MapLibre's PropertyValue. MapLibre's native renderer can't run here, so this
// replaces the SDK's style property value with a plain name and value pair.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/**
 * A style property [name] (as in the style spec, e.g. "line-color") and its [value]: a literal,
 * an [Expression], or null to reset the property to its default.
 */
open class PropertyValue<T>(
    @JvmField val name: String,
    @JvmField val value: T?,
) {
    /** True when [value] is an [Expression]. */
    val isExpression: Boolean get() = value is Expression

    /** True when [value] is a literal (neither null nor an [Expression]). */
    val isValue: Boolean get() = value != null && !isExpression

    /** True when [value] is null. */
    val isNull: Boolean get() = value == null

    /** [value] when it is an [Expression], else null. */
    val expression: Expression? get() = value as? Expression

    override fun toString(): String {
        val shown = if (value is Array<*>) value.contentToString() else value.toString()
        return "$name: $shown"
    }
}
