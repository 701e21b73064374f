/*
 * Groups a label id, optional text and PNG bytes, a latitude/longitude point, and optional
 * comparison kind and minutes.
 */
package com.velvenix.liveev.navmap

internal data class NavAlternativeLabelSpec(
    val id: String,
    val text: String?,
    val latitude: Double,
    val longitude: Double,
    val png: ByteArray?,
    val comparisonKind: String?,
    val comparisonMinutes: Int?,
)
