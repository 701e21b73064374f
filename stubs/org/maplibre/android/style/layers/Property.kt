// Stand-in for MapLibre's Property constants. MapLibre's native renderer can't run here, so this
// replaces the SDK's constant table with the values the app uses.
package org.maplibre.android.style.layers

/** Style property constants. */
object Property {
    /** "visibility": the layer is drawn. */
    const val VISIBLE: String = "visible"

    /** "visibility": the layer is hidden. */
    const val NONE: String = "none"
}
