// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.embedding.engine.plugins.PluginRegistry from the Flutter Android embedding.
package io.flutter.embedding.engine.plugins

/** The plugins attached to one engine, at most one per plugin class. */
class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

    /**
     * Attaches [plugin] (calls its onAttachedToEngine). A plugin whose class is already attached
     * is ignored.
     */
    fun add(plugin: FlutterPlugin) {
        if (plugins.containsKey(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
    }

    /** Whether a plugin of [pluginClass] is attached. */
    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)

    /** The attached plugin of [pluginClass], or null. */
    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

    /** Detaches the plugin of [pluginClass] (calls its onDetachedFromEngine), if attached. */
    fun remove(pluginClass: Class<out FlutterPlugin>) {
        val plugin = plugins.remove(pluginClass) ?: return
        plugin.onDetachedFromEngine(binding)
    }

    /** Detaches every plugin, in the order they were added. */
    fun removeAll() {
        for (pluginClass in plugins.keys.toList()) remove(pluginClass)
    }
}
