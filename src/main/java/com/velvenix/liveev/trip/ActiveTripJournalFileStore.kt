/*
 * Keeps journal entries as files in one directory, read back by key and published by atomic
 * rename. prepareForAccess refuses while the user is locked and ensures the directory exists,
 * which writes need. Each write goes to a fresh synced temp file, then is renamed over the
 * destination; the temp file is deleted on any failure. An optional injector may throw at each
 * step.
 */
package com.velvenix.liveev.trip

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class ActiveTripJournalFileStore(
    private val directory: File,
    private val isUserUnlocked: () -> Boolean,
    private val failureInjector: ((ActiveTripJournalFileOperation) -> Exception?)? = null,
    private val tempObserver: ((String, String) -> Unit)? = null,
    private val rename: (File, File) -> Boolean = { source, destination -> source.renameTo(destination) },
    private val newUuid: () -> String = { UUID.randomUUID().toString() },
) : ActiveTripJournalNativeStoring {
    override fun prepareForAccess() {
        failureInjector?.invoke(ActiveTripJournalFileOperation.Prepare)?.let { throw it }
        if (!isUserUnlocked()) {
            throw ActiveTripJournalAccessUnavailableException()
        }
        // If mkdirs fails, the directory is checked once more, so one created meanwhile still
        // counts as success.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Unable to create the active-trip journal directory.")
        }
    }

    override fun read(key: String): ByteArray? {
        failureInjector?.invoke(ActiveTripJournalFileOperation.Read(key))?.let { throw it }
        val file = File(directory, key)
        return try {
            file.inputStream().use { it.readBytes() }
        } catch (error: FileNotFoundException) {
            // Returns null only if the file is absent and the directory shows no entry for the
            // key; otherwise the error propagates.
            if (!file.exists() && !hasEntry(key)) {
                null
            } else {
                throw error
            }
        }
    }

    override fun atomicWrite(data: ByteArray, key: String, writerToken: String) {
        failureInjector?.invoke(ActiveTripJournalFileOperation.BeforeWrite(key))?.let { throw it }
        val destination = File(directory, key)
        val safeToken = safeToken(writerToken)
        val uuid = newUuid().lowercase()
        // The temp name is unique per writer and call, e.g. key head and token "a b" give
        // .head.a_b.<uuid>.tmp.
        val temp = File(directory, ".$key.$safeToken.$uuid.tmp")
        tempObserver?.invoke(key, temp.path)
        try {
            FileOutputStream(temp).use { output ->
                output.write(data)
                output.flush()
                // Syncing before rename makes the published file hold data already on disk.
                output.fd.sync()
            }
            failureInjector?.invoke(ActiveTripJournalFileOperation.AfterFlushBeforeRename(key))?.let { throw it }
            if (!rename(temp, destination)) {
                throw IOException("Unable to publish $key: rename failed.")
            }
        } catch (error: Throwable) {
            // Throwable is caught so that no failure leaves its temp file behind.
            temp.delete()
            throw error
        }
    }

    // If the directory can't be listed, its existence counts as an entry, so read rethrows rather
    // than report absence.
    private fun hasEntry(key: String): Boolean =
        directory.list()?.contains(key) ?: directory.exists()

    companion object {
        // Keeps letters, marks, numbers, '-' and '_'; every other code point becomes '_'.
        fun safeToken(writerToken: String): String = buildString(writerToken.length) {
            var index = 0
            while (index < writerToken.length) {
                val codePoint = writerToken.codePointAt(index)
                if (codePoint.isSwiftAlphanumeric || codePoint == '-'.code || codePoint == '_'.code) {
                    appendCodePoint(codePoint)
                } else {
                    append('_')
                }
                // Advancing by charCount keeps surrogate pairs whole.
                index += Character.charCount(codePoint)
            }
        }

        // Unicode general categories 1 through 11: letters, marks and numbers.
        private val Int.isSwiftAlphanumeric: Boolean
            get() = Character.getType(this).toByte() in 1..11
    }
}
