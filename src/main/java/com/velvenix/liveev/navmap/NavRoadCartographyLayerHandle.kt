package com.velvenix.liveev.navmap

/**
 * A presentation-neutral road-styling surface that [NavRoadCartography] rewrites, so the
 * road-cartography logic is written once over this interface.
 *
 * Property accessors bridge [NavCartographyValue.Literal] / [NavCartographyValue.Expr].
 * Visibility is exposed as the raw `visible`/`none` string.
 */
internal interface NavRoadCartographyLayerHandle {
    /**
     * Used as the snapshot key, so it must stay the same between snapshot, apply and restore.
     */
    val cartographyId: String
    val isLineLayer: Boolean
    val isSymbolLayer: Boolean

    /**
     * Null means no value was captured. Writing null passes it to the implementation's null case.
     */
    var lineColorValue: NavCartographyValue?
    var textColorValue: NavCartographyValue?
    var textHaloWidthValue: NavCartographyValue?
    var textSizeValue: NavCartographyValue?
    var textFontValue: NavCartographyValue?
    var visibilityValue: String?
}
