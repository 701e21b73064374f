/*
 * Kinds of engine endpoint; acquisition prefers headless over UI endpoints.
 */
package com.velvenix.liveev.trip

enum class EngineEndpointRole {
    UI,
    HEADLESS,
}
