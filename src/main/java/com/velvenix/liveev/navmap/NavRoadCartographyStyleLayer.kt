/*
 * Adapts one MapLibre layer to the road-cartography handle so the shared rewrite logic can read
 * and write its properties. Each getter reads the SDK property and passes it through capture, and
 * each setter turns a value back into a PropertyFactory value and applies it with setProperties.
 * Setters do nothing when the layer is the wrong kind or a literal has an unsupported type, and a
 * null value writes a null-valued property, the form used when a snapshot held nothing.
 */
package com.velvenix.liveev.navmap

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LayoutPropertyValue
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PaintPropertyValue
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.PropertyValue
import org.maplibre.android.style.layers.SymbolLayer

/**
 * [NavRoadCartographyLayerHandle] over a plain MapLibre [Layer] from the navigation style.
 */
internal class NavRoadCartographyStyleLayer(
    private val layer: Layer,
) : NavRoadCartographyLayerHandle {
    /**
     * Read live from the wrapped layer on each access, so the kind checks always match the layer
     * being written.
     */
    override val cartographyId: String get() = layer.id
    override val isLineLayer: Boolean get() = layer is LineLayer
    override val isSymbolLayer: Boolean get() = layer is SymbolLayer

    // Converts a MapLibre property value into the vocabulary-free [NavCartographyValue] so the
    // cartography logic never depends on the SDK's property/expression types.
    private fun capture(propertyValue: PropertyValue<*>?): NavCartographyValue? = when {
        propertyValue == null -> null
        // Expressions are checked first, so a property held as an expression comes back as Expr
        // even if it could also be read as a value.
        propertyValue.isExpression -> propertyValue.expression?.let { NavCartographyValue.Expr(it) }
        propertyValue.isValue -> propertyValue.value?.let { NavCartographyValue.Literal(it) }
        else -> null
    }

    /**
     * Only a LineLayer has line-color; on any other layer the getter yields null and the setter
     * returns early.
     */
    override var lineColorValue: NavCartographyValue?
        get() = capture((layer as? LineLayer)?.lineColor)
        set(value) {
            val line = layer as? LineLayer ?: return
            // Literals are accepted only as Int or String colours; anything else leaves the colour
            // unchanged.
            val pv: PropertyValue<*> = when (value) {
                is NavCartographyValue.Expr -> PropertyFactory.lineColor(value.expression)
                is NavCartographyValue.Literal -> when (val literal = value.value) {
                    is Int -> PropertyFactory.lineColor(literal)
                    is String -> PropertyFactory.lineColor(literal)
                    else -> return
                }
                // line-color is a paint property, so the null case uses PaintPropertyValue under
                // the same property name.
                null -> PaintPropertyValue<String?>("line-color", null)
            }
            line.setProperties(pv)
        }

    override var textColorValue: NavCartographyValue?
        get() = capture((layer as? SymbolLayer)?.textColor)
        set(value) {
            val symbol = layer as? SymbolLayer ?: return
            val pv: PropertyValue<*> = when (value) {
                is NavCartographyValue.Expr -> PropertyFactory.textColor(value.expression)
                is NavCartographyValue.Literal -> when (val literal = value.value) {
                    is Int -> PropertyFactory.textColor(literal)
                    is String -> PropertyFactory.textColor(literal)
                    else -> return
                }
                null -> PaintPropertyValue<String?>("text-color", null)
            }
            symbol.setProperties(pv)
        }

    override var textHaloWidthValue: NavCartographyValue?
        get() = capture((layer as? SymbolLayer)?.textHaloWidth)
        set(value) {
            val symbol = layer as? SymbolLayer ?: return
            val pv: PropertyValue<*> = when (value) {
                is NavCartographyValue.Expr -> PropertyFactory.textHaloWidth(value.expression)
                is NavCartographyValue.Literal -> {
                    // Any Number is narrowed to a float, e.g. the 0f that apply writes, or an Int
                    // 2 becoming 2.0f; a non-number literal leaves the halo width unchanged.
                    val literal = value.value as? Number ?: return
                    PropertyFactory.textHaloWidth(literal.toFloat())
                }
                null -> PaintPropertyValue<Float?>("text-halo-width", null)
            }
            symbol.setProperties(pv)
        }

    override var textSizeValue: NavCartographyValue?
        get() = capture((layer as? SymbolLayer)?.textSize)
        set(value) {
            val symbol = layer as? SymbolLayer ?: return
            val pv: PropertyValue<*> = when (value) {
                is NavCartographyValue.Expr -> PropertyFactory.textSize(value.expression)
                is NavCartographyValue.Literal -> {
                    val literal = value.value as? Number ?: return
                    PropertyFactory.textSize(literal.toFloat())
                }
                // text-size is a layout property, unlike text-color and text-halo-width, so the
                // null case uses LayoutPropertyValue here.
                null -> LayoutPropertyValue<Float?>("text-size", null)
            }
            symbol.setProperties(pv)
        }

    override var textFontValue: NavCartographyValue?
        get() = capture((layer as? SymbolLayer)?.textFont)
        set(value) {
            val symbol = layer as? SymbolLayer ?: return
            val pv: PropertyValue<*> = when (value) {
                is NavCartographyValue.Expr -> PropertyFactory.textFont(value.expression)
                is NavCartographyValue.Literal -> {
                    // apply passes a typed String array built from the bolded names; a literal
                    // that fails this cast leaves the font unchanged.
                    @Suppress("UNCHECKED_CAST")
                    val literal = value.value as? Array<String> ?: return
                    PropertyFactory.textFont(literal)
                }
                null -> LayoutPropertyValue<Array<String>?>("text-font", null)
            }
            symbol.setProperties(pv)
        }

    override var visibilityValue: String?
        get() = layer.visibility?.value
        set(value) {
            // A null value is written as VISIBLE, so restoring a snapshot entry with no visibility
            // makes the layer visible.
            layer.setProperties(
                PropertyFactory.visibility(value ?: Property.VISIBLE),
            )
        }
}
