package com.velvenix.liveev.navmap

/**
 * Identifies roads by layer id and rewrites their rendering: recoloured road lines, bold road
 * labels, and hidden guidance road-name layers. A pure transformation over
 * [NavRoadCartographyLayerHandle]s, e.g. [NavRoadCartographyStyleLayer] for a MapLibre layer.
 * Captured property values are memoized via [snapshot] and put back with [restore].
 */
internal object NavRoadCartography {
    /**
     * Null fields are written back by restore as-is and reach each setter's null case. Line layers
     * fill only lineColor; symbol layers fill the text fields and visibility.
     */
    internal data class Entry(
        val lineColor: NavCartographyValue? = null,
        val textColor: NavCartographyValue? = null,
        val textHaloWidth: NavCartographyValue? = null,
        val textSize: NavCartographyValue? = null,
        val textFont: NavCartographyValue? = null,
        val visibility: String? = null,
    )

    /** True for layer ids that are roads — the only layers this transform touches. */
    internal fun isRoadIdentifier(identifier: String): Boolean {
        /**
         * Case-insensitive substring match, so "Major_Highway_Label" and "road-minor" both count
         * as roads.
         */
        val value = identifier.lowercase()
        return value.contains("highway") ||
            value.contains("road") ||
            value.contains("street") ||
            value.contains("bridge") ||
            value.contains("tunnel")
    }

    /** Captures the pre-navigation properties of every road layer so [restore] can undo [apply]. */
    internal fun snapshot(layers: List<NavRoadCartographyLayerHandle>): Map<String, Entry> =
        buildMap {
            layers.forEach { layer ->
                val id = layer.cartographyId
                // Keys keep the id's original case, because restore looks entries up by the
                // unchanged cartographyId.
                if (!isRoadIdentifier(id)) return@forEach

                // Layers that are neither line nor symbol get no entry, so restore leaves them
                // alone.
                if (layer.isLineLayer) {
                    put(id, Entry(lineColor = layer.lineColorValue))
                } else if (layer.isSymbolLayer) {
                    put(id, Entry(
                        textColor = layer.textColorValue,
                        textHaloWidth = layer.textHaloWidthValue,
                        textSize = layer.textSizeValue,
                        textFont = layer.textFontValue,
                        visibility = layer.visibilityValue,
                    ))
                }
            }
        }

    /**
     * Recolors road lines (unless [keepStyleRoadColors]) and bolds/resizes road labels,
     * hiding the guidance road-name layers.
     */
    internal fun apply(
        layers: List<NavRoadCartographyLayerHandle>,
        casing: Int,
        major: Int,
        mid: Int,
        minor: Int,
        labelColor: Int,
        keepStyleRoadColors: Boolean,
    ) {
        layers.forEach { layer ->
            val id = layer.cartographyId.lowercase()
            // id is already lowercased here. Every contains check below relies on that.
            if (!isRoadIdentifier(id)) return@forEach

            if (layer.isLineLayer && !keepStyleRoadColors) {
                // "casing" is tested first, so "road-motorway-casing" gets casing rather than
                // major.
                val targetColor = when {
                    id.contains("casing") -> casing
                    id.contains("motorway") || id.contains("trunk") -> major
                    id.contains("primary") || id.contains("secondary") || id.contains("tertiary") ->
                        mid
                    else -> minor
                }
                layer.lineColorValue = NavCartographyValue.Literal(targetColor)
            }

            // Non-symbol layers, including recoloured line layers, stop here. Only symbol layers
            // get label styling.
            if (!layer.isSymbolLayer) return@forEach

            layer.textColorValue = NavCartographyValue.Literal(labelColor)
            layer.textHaloWidthValue = NavCartographyValue.Literal(0f)
            layer.textSizeValue = NavCartographyValue.Literal(16f)

            // Fonts given as an expression, or a literal that is not an array, are left unchanged.
            val fontValue = layer.textFontValue as? NavCartographyValue.Literal
            val fontNames = fontValue?.value as? Array<*>
            if (fontNames != null) {
                // Swap each "Regular" font name for its "Bold" variant.
                val boldFonts = fontNames.map { font ->
                    (font as? String)?.replace("Regular", "Bold") ?: font
                }
                // Non-string entries are dropped here, so the size comparison below catches them.
                // Example: ["Open Sans Regular"] becomes ["Open Sans Bold"].
                val boldFontArray = boldFonts.filterIsInstance<String>().toTypedArray()
                // Apply only if every font name was a string and the swap actually changed something.
                val isValidConversion = boldFontArray.size == fontNames.size &&
                    !boldFontArray.contentEquals(fontNames.filterIsInstance<String>().toTypedArray())
                if (isValidConversion) {
                    layer.textFontValue = NavCartographyValue.Literal(boldFontArray)
                }
            }

            // Matched on the original-case id, unlike the lowercase checks above.
            if (layer.cartographyId in NAV_GUIDANCE_HIDDEN_ROAD_NAME_LAYER_IDS) {
                layer.visibilityValue = "none"
            }
        }
    }

    /** Restores each road layer's properties from the [snapshot] memo. */
    internal fun restore(layers: List<NavRoadCartographyLayerHandle>, snapshot: Map<String, Entry>) {
        layers.forEach { layer ->
            val id = layer.cartographyId
            // Layers missing from the snapshot stay as they are: non-road layers, or layers absent
            // when it was taken.
            val entry = snapshot[id] ?: return@forEach

            if (layer.isLineLayer) {
                // A null entry means nothing was captured and goes to the setter's null case.
                layer.lineColorValue = entry.lineColor
            } else if (layer.isSymbolLayer) {
                layer.textColorValue = entry.textColor
                layer.textHaloWidthValue = entry.textHaloWidth
                layer.textSizeValue = entry.textSize
                layer.textFontValue = entry.textFont
                layer.visibilityValue = entry.visibility
            }
        }
    }
}
