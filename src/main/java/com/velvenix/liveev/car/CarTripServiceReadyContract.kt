package com.velvenix.liveev.car

/**
 * Readiness contract: a peer is valid only if it advertises this protocol version and
 * exactly this list of method wire names, in order.
 */
object CarTripServiceReadyContract {
    const val PROTOCOL_VERSION: Int = 1
    /**
     * Follows enum declaration order, so reordering or renaming CarTripMethod constants changes
     * the required list.
     */
    val methods: List<String> = CarTripMethod.values().map { it.wire }

    fun isValid(args: Any?): Boolean {
        val map = args as? Map<*, *> ?: return false
        val version = map["protocolVersion"] as? Number ?: return false
        // toInt() truncates, so a version of 1.9 also passes.
        if (version.toInt() != PROTOCOL_VERSION) return false
        val advertised = map["methods"] as? List<*> ?: return false
        // List equality needs the same names in the same order, with nothing extra.
        return advertised == methods
    }
}
