/*
 * deleteOnce claims an atomic flag, then hands the journal directory's removal to a runner, by
 * default a new named thread; delete logs and returns the outcome.
 */
package com.velvenix.liveev.car

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object CarRetiredTripJournal {
    // Directory of the retired car trip journal, removed at most once per process.
    const val DIRECTORY = "android_auto_trip_journal"
    private val ran = AtomicBoolean(false)

    fun deleteOnce(
        filesDir: File,
        runner: (Runnable) -> Unit = { Thread(it, "aa-retire-journal").start() },
    ) {
        // Only the first caller, even across threads, wins the flag; later calls return without
        // scheduling anything.
        if (!ran.compareAndSet(false, true)) return
        val dir = File(filesDir, DIRECTORY)
        runner(Runnable { delete(dir) })
    }

    fun delete(dir: File): Boolean {
        if (!dir.exists()) {
            CarLog.i("[aa] retired car journal absent")
            return false
        }
        // Counted before deleting, because the files are gone afterwards.
        val files = dir.walkBottomUp().count { it.isFile }
        val deleted = dir.deleteRecursively()
        CarLog.i("[aa] retired car journal deleted=$deleted files=$files")
        return deleted
    }

    internal fun resetForTesting() {
        ran.set(false)
    }
}
