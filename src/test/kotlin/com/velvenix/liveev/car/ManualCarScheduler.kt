/*
 * Runs a CarScheduler on a hand-moved clock. Both time reads return one counter, posted tasks wait
 * in a list with their due times, and only advance runs them.
 */
package com.velvenix.liveev.car

/** A [CarScheduler] on a hand-driven clock: [advance] runs the tasks that fall due. */
class ManualCarScheduler : CarScheduler {
    private var nowMs = 0L
    private val tasks = mutableListOf<Pair<Long, Runnable>>()

    override fun uptimeMs(): Long = nowMs
    override fun elapsedMs(): Long = nowMs
    override fun post(task: Runnable) = postDelayed(task, 0)
    override fun postDelayed(task: Runnable, delayMs: Long) {
        tasks += nowMs + delayMs to task
    }
    override fun remove(task: Runnable) {
        tasks.removeAll { it.second === task }
    }

    fun advance(ms: Long) {
        val until = nowMs + ms
        while (true) {
            // The filter runs again on every pass, so a task posted by a running task also fires
            // in the same advance if it falls due by until. Equal due times run in the order they
            // were posted.
            val next = tasks.filter { it.first <= until }.minByOrNull { it.first } ?: break
            tasks.remove(next)
            nowMs = next.first
            next.second.run()
        }
        nowMs = until
    }
}
