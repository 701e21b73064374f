/*
 * Callback contract for journal trip commits and for a writer lease starting and ending.
 */
package com.velvenix.liveev.trip

interface JournalLifecycleObserver {
    fun journalTripCommitted(tripSessionId: String, leaseToken: String)

    fun journalWriterAcquired(leaseToken: String, sourceToken: String)

    fun journalWriterEnded(leaseToken: String)
}
