// Stand-in for MapLibre's Style. MapLibre's native renderer can't run here, so this replaces the
// SDK's loaded map style with plain ordered collections of the layers, sources and images it is
// given. It draws nothing.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/**
 * A map style: its [uri] or [json], and the layers (bottom to top), sources and images added
 * to it. Adding a layer or source whose id is already present throws [IllegalStateException].
 */
class Style(
    val uri: String? = null,
    val json: String? = null,
) {
    private val layerList = mutableListOf<Layer>()
    private val sourceMap = linkedMapOf<String, Source>()
    private val imageMap = linkedMapOf<String, Bitmap>()
    private val sdfImageIds = mutableSetOf<String>()

    /** False once the map has moved on to another style. */
    var isFullyLoaded: Boolean = true
        internal set

    /** Layers in drawing order, bottom first. */
    val layers: List<Layer> get() = layerList.toList()

    /** Sources in the order they were added. */
    val sources: List<Source> get() = sourceMap.values.toList()

    /** Images by name, in the order they were added. */
    val images: Map<String, Bitmap> get() = LinkedHashMap(imageMap)

    // --- layers ---

    /** Adds [layer] on top. */
    fun addLayer(layer: Layer) = insertLayer(layer, layerList.size)

    /** Adds [layer] just below the layer [below]; on top when there is no such layer. */
    fun addLayerBelow(layer: Layer, below: String) {
        val index = indexOfLayer(below)
        insertLayer(layer, if (index < 0) layerList.size else index)
    }

    /** Adds [layer] just above the layer [above]; on top when there is no such layer. */
    fun addLayerAbove(layer: Layer, above: String) {
        val index = indexOfLayer(above)
        insertLayer(layer, if (index < 0) layerList.size else index + 1)
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    @Suppress("UNCHECKED_CAST")
    fun <T : Layer> getLayerAs(id: String): T? = getLayer(id) as T?

    /** Removes the layer [id]; false when there was none. */
    fun removeLayer(id: String): Boolean = layerList.removeAll { it.id == id }

    fun removeLayer(layer: Layer): Boolean = layerList.remove(layer)

    private fun indexOfLayer(id: String): Int = layerList.indexOfFirst { it.id == id }

    private fun insertLayer(layer: Layer, index: Int) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layerList.add(index, layer)
    }

    // --- sources ---

    fun addSource(source: Source) {
        check(source.id !in sourceMap) { "Source ${source.id} already exists" }
        sourceMap[source.id] = source
    }

    fun getSource(id: String): Source? = sourceMap[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sourceMap[id] as T?

    /** Removes the source [id]; false when there was none. */
    fun removeSource(id: String): Boolean = sourceMap.remove(id) != null

    fun removeSource(source: Source): Boolean = removeSource(source.id)

    // --- images ---

    /** Adds or replaces the image [name]; [sdf] marks it as a recolourable signed-distance icon. */
    @JvmOverloads
    fun addImage(name: String, image: Bitmap, sdf: Boolean = false) {
        imageMap[name] = image
        if (sdf) sdfImageIds += name else sdfImageIds -= name
    }

    fun getImage(id: String): Bitmap? = imageMap[id]

    /** True when the image [name] was added as a signed-distance icon. */
    fun isSdfImage(name: String): Boolean = name in sdfImageIds

    fun removeImage(name: String) {
        imageMap -= name
        sdfImageIds -= name
    }

    /** Told once a style has loaded. */
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    /** Describes the style to load: by [uri] or by inline [json]. */
    class Builder {
        var uri: String? = null
            private set
        var json: String? = null
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }

        fun fromJson(styleJson: String): Builder = apply { json = styleJson }
    }
}
