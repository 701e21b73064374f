// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.platform.PlatformViewRegistry from the Flutter Android embedding.
package io.flutter.plugin.platform

/** The platform view factories of one engine, by view type. */
class PlatformViewRegistry {
    private val factories = LinkedHashMap<String, PlatformViewFactory>()

    /**
     * Registers [factory] for [viewTypeId].
     *
     * @return false, keeping the earlier factory, when the type is already registered.
     */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewTypeId)) return false
        factories[viewTypeId] = factory
        return true
    }

    /** The factory registered for [viewTypeId], or null. */
    fun getFactory(viewTypeId: String): PlatformViewFactory? = factories[viewTypeId]
}
