/*
 * Groups marker ids by what a diff did with each one.
 */
package com.velvenix.liveev.navmap

internal data class NavMarkerDiffOutcome(
    val added: List<String> = emptyList(),
    val removed: List<String> = emptyList(),
    val morphed: List<String> = emptyList(),
    val ignored: List<String> = emptyList(),
) {
    /**
     * Ignored ids are not counted, so an outcome holding only ignored ids is empty.
     */
    val isEmpty: Boolean
        get() = added.isEmpty() && removed.isEmpty() && morphed.isEmpty()
}
