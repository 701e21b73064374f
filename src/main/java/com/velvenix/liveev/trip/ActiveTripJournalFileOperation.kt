/*
 * Names the four points where the file store may call its failure injector: prepare, read, before
 * write, and after flush before rename.
 */
package com.velvenix.liveev.trip

sealed class ActiveTripJournalFileOperation {
    object Prepare : ActiveTripJournalFileOperation()
    data class Read(val key: String) : ActiveTripJournalFileOperation()
    data class BeforeWrite(val key: String) : ActiveTripJournalFileOperation()
    data class AfterFlushBeforeRename(val key: String) : ActiveTripJournalFileOperation()
}
