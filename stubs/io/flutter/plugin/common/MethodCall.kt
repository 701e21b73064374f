// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.common.MethodCall from the Flutter Android embedding.
package io.flutter.plugin.common

/** A method name with its arguments, as carried over a [MethodChannel]. */
class MethodCall(val method: String, val arguments: Any?) {
    /**
     * The argument stored under [key] when [arguments] is a map; null when there are no
     * arguments or the key is missing.
     *
     * @throws ClassCastException when [arguments] is neither null nor a map.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (val args = arguments) {
        null -> null
        is Map<*, *> -> args[key] as T?
        else -> throw ClassCastException("arguments are not a map: ${args.javaClass.name}")
    }

    /** Whether [arguments] is a map that holds [key]. */
    fun hasArgument(key: String): Boolean = when (val args = arguments) {
        null -> false
        is Map<*, *> -> args.containsKey(key)
        else -> throw ClassCastException("arguments are not a map: ${args.javaClass.name}")
    }

    override fun toString(): String = "MethodCall($method, $arguments)"
}
