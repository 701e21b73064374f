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

    @JvmStatic
    fun lineWidth(value: Float): PropertyValue<Float> = PaintPropertyValue("line-width", value)

    /** "line-gradient": the colour along the line, over ["line-progress"]. */
    @JvmStatic
    fun lineGradient(expression: Expression): PropertyValue<Expression> = PaintPropertyValue("line-gradient", expression)

    @JvmStatic
    fun circleRadius(value: Float): PropertyValue<Float> = PaintPropertyValue("circle-radius", value)

    @JvmStatic
    fun circleRadius(expression: Expression): PropertyValue<Expression> = PaintPropertyValue("circle-radius", expression)

    /** "circle-color" from an ARGB colour int, stored as an "rgba(r, g, b, a)" string. */
    @JvmStatic
    fun circleColor(value: Int): PropertyValue<String> = PaintPropertyValue("circle-color", colorToRgba(value))

    @JvmStatic
    fun circleOpacity(value: Float): PropertyValue<Float> = PaintPropertyValue("circle-opacity", value)

    @JvmStatic
    fun iconImage(value: String): PropertyValue<String> = LayoutPropertyValue("icon-image", value)

    @JvmStatic
    fun iconImage(expression: Expression): PropertyValue<Expression> = LayoutPropertyValue("icon-image", expression)

    @JvmStatic
    fun iconSize(value: Float): PropertyValue<Float> = LayoutPropertyValue("icon-size", value)

    @JvmStatic
    fun iconSize(expression: Expression): PropertyValue<Expression> = LayoutPropertyValue("icon-size", expression)

    @JvmStatic
    fun iconRotate(expression: Expression): PropertyValue<Expression> = LayoutPropertyValue("icon-rotate", expression)

    @JvmStatic
    fun iconOpacity(expression: Expression): PropertyValue<Expression> = PaintPropertyValue("icon-opacity", expression)

    /** "icon-rotation-alignment": "map", "viewport" or "auto". */
    @JvmStatic
    fun iconRotationAlignment(value: String): PropertyValue<String> = LayoutPropertyValue("icon-rotation-alignment", value)

    /** "icon-pitch-alignment": "map", "viewport" or "auto". */
    @JvmStatic
    fun iconPitchAlignment(value: String): PropertyValue<String> = LayoutPropertyValue("icon-pitch-alignment", value)

    @JvmStatic
    fun textField(expression: Expression): PropertyValue<Expression> = LayoutPropertyValue("text-field", expression)

    // The style spec's colour form; alpha is a fraction from 0 to 1.
    private fun colorToRgba(color: Int): String {
        val alpha = (color ushr 24) and 0xFF
        val red = (color shr 16) and 0xFF
        val green = (color shr 8) and 0xFF
        val blue = color and 0xFF
        return "rgba($red, $green, $blue, ${alpha / 255f})"
    }
}
