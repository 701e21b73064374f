/*
 * Bundles an engine endpoint's id, its role and a generation number.
 */
package com.velvenix.liveev.trip

data class EngineEndpointIdentity(
    val endpointId: String,
    val generation: Long,
    val role: EngineEndpointRole,
)
