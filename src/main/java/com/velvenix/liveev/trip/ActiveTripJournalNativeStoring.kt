/*
 * Abstracts keyed byte storage: nullable reads and atomic writes tagged with a writer token.
 */
package com.velvenix.liveev.trip

/** Replaceable native keyed-file boundary. */
interface ActiveTripJournalNativeStoring {
  fun read(key: String): ByteArray?
  fun atomicWrite(
    data: ByteArray,
    key: String,
    writerToken: String,
  )
  fun prepareForAccess()
}
