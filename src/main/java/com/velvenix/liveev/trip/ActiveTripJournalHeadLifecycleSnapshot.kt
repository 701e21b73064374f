/*
 * Pairs a head lifecycle state with an optional generation and revision.
 */
package com.velvenix.liveev.trip

data class ActiveTripJournalHeadLifecycleSnapshot(
    val state: ActiveTripJournalHeadLifecycleState,
    val generation: Long?,
    val revision: Long?,
)
