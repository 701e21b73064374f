/*
 * Lists the kinds of fact a CarDetailFact can carry.
 */
package com.velvenix.liveev.car

internal enum class CarDetailFactKind {
    AVAILABILITY_FRESH,
    AVAILABILITY_STALE,
    MAX_POWER,
    DISTANCE,
    SOURCE_VERIFIED,
    NAME,
}
