// Stand-in for MapLibre's PropertyFactory. MapLibre's native renderer can't run here, so this
// replaces the SDK's property constructors with the ones the app uses, building plain values.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** Builds [PropertyValue]s for layer properties. */
object PropertyFactory {
    /** "line-color" from an ARGB colour int, stored as an "rgba(r, g, b, a)" string. */
    @JvmStatic
    fun lineColor(value: Int): PropertyValue<String> = PaintPropertyValue("line-color", colorToRgba(value))

    @JvmStatic
    fun lineColor(value: String): PropertyValue<String> = PaintPropertyValue("line-color", value)

    @JvmStatic
    fun lineColor(expression: Expression): PropertyValue<Expression> = PaintPropertyValue("line-color", expression)

    /** "text-color" from an ARGB colour int, stored as an "rgba(r, g, b, a)" string. */
    @JvmStatic
    fun textColor(value: Int): PropertyValue<String> = PaintPropertyValue("text-color", colorToRgba(value))

    @JvmStatic
    fun textColor(value: String): PropertyValue<String> = PaintPropertyValue("text-color", value)

    @JvmStatic
    fun textColor(expression: Expression): PropertyValue<Expression> = PaintPropertyValue("text-color", expression)

    @JvmStatic
    fun textHaloWidth(value: Float): PropertyValue<Float> = PaintPropertyValue("text-halo-width", value)

    @JvmStatic
    fun textHaloWidth(expression: Expression): PropertyValue<Expression> =
        PaintPropertyValue("text-halo-width", expression)

    @JvmStatic
    fun textSize(value: Float): PropertyValue<Float> = LayoutPropertyValue("text-size", value)

    @JvmStatic
    fun textSize(expression: Expression): PropertyValue<Expression> = LayoutPropertyValue("text-size", expression)

    @JvmStatic
    fun textFont(value: Array<String>): PropertyValue<Array<String>> = LayoutPropertyValue("text-font", value)

    @JvmStatic
    fun textFont(expression: Expression): PropertyValue<Expression> = LayoutPropertyValue("text-font", expression)

    /** "visibility": [Property.VISIBLE] or [Property.NONE]. */
    @JvmStatic
    fun visibility(value: String): PropertyValue<String> = LayoutPropertyValue("visibility", value)

    // The style spec's colour form; alpha is a fraction from 0 to 1.
    private fun colorToRgba(color: Int): String {
        val alpha = (color ushr 24) and 0xFF
        val red = (color shr 16) and 0xFF
        val green = (color shr 8) and 0xFF
        val blue = color and 0xFF
        return "rgba($red, $green, $blue, ${alpha / 255f})"
    }
}
