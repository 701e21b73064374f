package com.velvenix.liveev.trip

/**
 * Storage for the current hold record. Reads are asynchronous and
 * deliver the stored bytes to the completion.
 */
interface NavigationTripGuidanceHoldRecording {
    fun storeGuidanceHoldRecord(data: ByteArray)

    /**
     * The result arrives only through the completion, possibly after this call returns.
     */
    fun loadGuidanceHoldRecord(completion: (ByteArray?) -> Unit)
}
