package com.velvenix.liveev.car

/**
 * Host-side state for Android Auto search. The screen forwards text and
 * submit callbacks in and reads [state], [rows] and [showSpinner] out.
 *
 * - Keystrokes are debounced and input shorter than [MIN_LENGTH] is never
 *   dispatched.
 * - A query that cannot be sent yet is shown as [CarSearchState.DEFERRED]
 *   and fails after [REPLAY_BUDGET_MS] unless [onReady] replays it first.
 * - At most one query is in flight; a newer one waits for the active answer.
 * - Every answer carries the serial it was sent under; a stale answer is
 *   dropped.
 * - Dispatches and outcomes are logged.
 */
class CarSearchModel(
    private val scheduler: CarScheduler,
    private val ready: () -> Boolean,
    private val send: (query: String, onAnswer: (results: List<CarSearchResult>?, error: String?) -> Unit) -> Unit,
    private val onChanged: () -> Unit
) {
    companion object {
        const val DEBOUNCE_MS = 400L
        const val MIN_LENGTH = 2
        /** How long a deferred query may wait for [onReady] before failing. */
        const val REPLAY_BUDGET_MS = 10_000L
    }

    /** True while loading with no rows to show. */
    val showSpinner: Boolean get() = state == CarSearchState.LOADING && rows.isEmpty()

    var state: CarSearchState = CarSearchState.IDLE
        private set
    /** Trimmed query currently shown. */
    var query: String = ""
        private set
    /** The live field contents; [query] lags it by up to the debounce window. */
    var fieldText: String = ""
        private set
    var rows: List<CarSearchResult> = emptyList()
        private set

    /** Total dispatches since construction. */
    var dispatched: Int = 0
        private set

    /** False once the user submitted a query or picked a result. */
    var keyboardUp: Boolean = true
        private set

    private var serial = 0
    /** True between a send and its answer. */
    private var inFlight = false
    /** Set by [close]; later field or timer callbacks are no-ops. */
    private var closed = false
    /** True while the replay deadline timer is posted. */
    private var replayDeadlineArmed = false
    /** A newer query is waiting for the in-flight answer. */
    private var waitingForFlight = false

    private val debounce = Runnable { dispatch(live = true) }
    private val replayDeadline = Runnable { onReplayTimeout() }

    fun onTextChanged(text: String) {
        if (closed) return
        fieldText = text
        val trimmed = text.trim()
        // Identical text is a no-op, not a debounce reset.
        if (trimmed == query && state != CarSearchState.IDLE) return
        val before = visible()
        query = trimmed
        // Every accepted edit bumps the serial, so an answer already in flight for the old text is
        // dropped as stale.
        serial++
        scheduler.remove(debounce)
        when {
            trimmed.isEmpty() -> {
                rows = emptyList()
                state = CarSearchState.IDLE
            }
            trimmed.length < MIN_LENGTH -> {
                rows = emptyList()
                state = CarSearchState.TOO_SHORT
            }
            else -> {
                scheduler.postDelayed(debounce, DEBOUNCE_MS)
                // A notice from a finished search is cleared while the debounce runs. RESULTS,
                // LOADING and DEFERRED are kept, so earlier rows stay on screen until the new
                // answer arrives.
                if (state == CarSearchState.TOO_SHORT ||
                    state == CarSearchState.EMPTY ||
                    state == CarSearchState.FAILED
                ) {
                    state = CarSearchState.IDLE
                }
            }
        }
        // Re-renders only when the fingerprint differs, so an edit that changes nothing visible
        // causes no redraw.
        if (visible() != before) onChanged()
    }

    /** Enter/search dispatches immediately, without the debounce wait. */
    fun onSubmitted(text: String) {
        if (closed) return
        fieldText = text
        val trimmed = text.trim()
        query = trimmed
        // Unlike typing, submitting identical text still bumps the serial, so a pending answer for
        // that text is dropped and the query is sent again.
        serial++
        keyboardUp = false
        scheduler.remove(debounce)
        if (trimmed.length < MIN_LENGTH) {
            rows = emptyList()
            state = if (trimmed.isEmpty()) CarSearchState.IDLE else CarSearchState.TOO_SHORT
            // Always re-renders because the keyboard flag has changed.
            onChanged()
            return
        }
        // Clearing rows makes the spinner show while the submitted query loads.
        rows = emptyList()
        dispatch(live = false)
    }

    fun onPicked() {
        keyboardUp = false
    }

    /** Re-dispatch [rowQuery], but only if it is still the current query.
     * Returns false (and logs the expiry) otherwise. */
    fun retry(rowQuery: String): Boolean {
        if (closed || rowQuery != query || query.length < MIN_LENGTH) {
            CarLog.i("[aa] search retry expired")
            return false
        }
        CarLog.i("[aa] search retry len=${query.length}")
        // The bump makes any answer still in flight for this same text stale.
        serial++
        rows = emptyList()
        dispatch(live = false)
        return true
    }

    /** The host session became serviceable: replay a deferred query. */
    fun onReady() {
        if (closed) return
        when (state) {
            CarSearchState.DEFERRED -> {
                scheduler.remove(replayDeadline)
                replayDeadlineArmed = false
                CarLog.i("[aa] search replay len=${query.length}")
                dispatch(live = false)
            }
            else -> Unit
        }
    }

    /** Idempotently remove the model from the scheduler. */
    fun close() {
        closed = true
        scheduler.remove(debounce)
        scheduler.remove(replayDeadline)
    }

    private fun dispatch(live: Boolean) {
        if (closed || query.length < MIN_LENGTH) return
        if (!ready()) {
            state = CarSearchState.DEFERRED
            CarLog.i("[aa] search query deferred len=${query.length}")
            // The budget runs from the first deferral. Later deferrals do not extend it.
            if (!replayDeadlineArmed) {
                replayDeadlineArmed = true
                scheduler.postDelayed(replayDeadline, REPLAY_BUDGET_MS)
            }
            onChanged()
            return
        }
        state = CarSearchState.LOADING
        if (inFlight) {
            // Hold at most one newer query; a stale answer starts it.
            waitingForFlight = true
            onChanged()
            return
        }
        inFlight = true
        // Counts only real sends. Deferred and waiting queries are not counted.
        dispatched++
        val sentSerial = serial
        val sentQuery = query
        CarLog.i("[aa] search query dispatched len=${sentQuery.length} live=${if (live) 1 else 0}")
        onChanged()
        send(sentQuery) { results, error -> onAnswer(sentSerial, sentQuery, results, error) }
    }

    private fun onAnswer(sentSerial: Int, sentQuery: String, result: List<CarSearchResult>?, error: String?) {
        inFlight = false
        if (closed) return
        // Both serial and text must match, because a retry or resubmit of the same text changes
        // only the serial.
        if (sentSerial != serial || sentQuery != query) {
            CarLog.i("[aa] search answer dropped (stale) len=${sentQuery.length}")
            // Start the waiting query now that the previous one has answered.
            if (waitingForFlight) {
                waitingForFlight = false
                // dispatch reads the current query, so only the newest of several waiting queries
                // is sent.
                dispatch(live = true)
            }
            return
        }
        // A replay from onReady queued behind this flight has the same serial and text. This
        // answer covers it, so it is not sent again.
        waitingForFlight = false
        // A null list means failure. An empty list means a successful search with no matches.
        if (result == null) {
            CarLog.i("[aa] search failed error=${error ?: "-"}")
            rows = emptyList()
            state = CarSearchState.FAILED
        } else if (result.isEmpty()) {
            rows = emptyList()
            state = CarSearchState.EMPTY
        } else {
            rows = result
            state = CarSearchState.RESULTS
        }
        onChanged()
    }

    private fun onReplayTimeout() {
        replayDeadlineArmed = false
        // A query that was replayed, or replaced by typing, before the deadline is left alone.
        if (closed ||
            state != CarSearchState.DEFERRED
        ) return
        CarLog.w("[aa] search replay timeout after ${REPLAY_BUDGET_MS}ms -> failed")
        state = CarSearchState.FAILED
        onChanged()
    }

    /** Visibility fingerprint: skip re-render when what the user sees did not
     * change. The query matters only where the surface displays it (the empty
     * notice). */
    private fun visible(): List<Any?> =
        listOf(state, rows, showSpinner, keyboardUp, if (state == CarSearchState.EMPTY) query else null)
}
