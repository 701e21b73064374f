/*
 * Keeps map entries whose value is null or differs from the given generation.
 */
package com.velvenix.liveev.link

internal class CarConnectionGenerationFilter(
    private val generation: Long,
) : (Map.Entry<String, Long?>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, Long?>): Boolean {
        return (entry.value ?: return true) != generation
    }
}
