// Stand-in for MapLibre's ShoveGestureDetector. MapLibre's native renderer can't run here, so this
// replaces the SDK's touch recogniser with an empty type that gesture listeners receive.
package org.maplibre.android.gestures

/** The two-finger vertical drag that tilts the map gesture handed to a map gesture listener; it carries no touch data here. */
open class ShoveGestureDetector
