// Stand-in for MapLibre's Source. MapLibre's native renderer can't run here, so this replaces the
// SDK's style data source with a plain named object.
package org.maplibre.android.style.sources

/** A style data source named [id]. */
abstract class Source(val id: String) {
    override fun toString(): String = "${javaClass.simpleName}($id)"
}
