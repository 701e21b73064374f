/*
 * Runs a two-step start keyed by request id. prepare reports readiness through its completion
 * callback, then resolve reports whether the start was committed. NONE accepts every prepare at
 * once and ignores resolve.
 */
package com.velvenix.liveev.car

internal interface CarDirectStartPort {
    fun prepare(
        requestId: String,
        destination: CarDestination,
        completion: (Boolean) -> Unit,
    )

    fun resolve(requestId: String, committed: Boolean)

    companion object {
        val NONE = object : CarDirectStartPort {
            override fun prepare(
                requestId: String,
                destination: CarDestination,
                completion: (Boolean) -> Unit,
            ) = completion(true)

            override fun resolve(requestId: String, committed: Boolean) = Unit
        }
    }
}
