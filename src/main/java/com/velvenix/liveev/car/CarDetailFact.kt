/*
 * Pairs a detail fact kind with its optional display value.
 */
package com.velvenix.liveev.car

internal data class CarDetailFact(
    val kind: CarDetailFactKind,
    val value: String?,
)
