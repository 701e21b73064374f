package com.velvenix.liveev.car

import java.util.Locale

/**
 * Gates a navigate intent on bridge readiness and a location fix, resolves the
 * URI through the injected resolver, then hands the parsed target to onTarget
 * or the refusal reason to onRefused. A single deadline expires the pending
 * intent if it is not answered within PENDING_BUDGET_MS.
 */
class CarNavigationIntent(
    private val scheduler: CarScheduler,
    /** Re-checked by onReadinessChanged. */
    private val ready: () -> Boolean,
    private val hasFix: () -> Boolean,
    private val resolve: (uri: String, reply: (Map<*, *>?) -> Unit) -> Unit,
    /** Receives the resolved target. */
    private val onTarget: (CarNavTarget) -> Unit,
    private val onExpired: () -> Unit,
    private val onRefused: (String) -> Unit = {},
) {
    private var closed = false
    var pendingUri: String? = null
        private set
    // Bumped on each accepted intent and on expiry; a resolve reply with an older serial is
    // dropped.
    private var serial = 0
    // True while a resolve call is outstanding, so readiness changes never start a second one.
    private var resolving = false
    // A deferral is logged only when its reason changes; the last reason is also reported on
    // expiry.
    private var lastDeferReason: String? = null

    fun onIntent(action: String?, uri: String?, source: String): Boolean {
        if (closed) return false
        if (action != ACTION_NAVIGATE) return false
        val text = uri?.takeIf(String::isNotBlank) ?: return false
        // With no colon the scheme is empty and the URI is ignored; "GEO:1,2" yields "geo".
        val scheme = text.substringBefore(':', "").lowercase(Locale.ROOT)
        if (scheme !in SCHEMES) {
            CarLog.i("[aa] navIntent ignored scheme=${scheme.ifEmpty { "-" }} source=$source")
            return false
        }
        CarLog.i("[aa] navIntent received scheme=$scheme source=$source")
        // A new intent supersedes a pending one. The serial bump drops the old reply, and clearing
        // resolving lets this URI resolve at once.
        serial += 1
        pendingUri = text
        resolving = false
        lastDeferReason = null
        // Restarts the budget from the latest intent.
        scheduler.remove(deadline)
        scheduler.postDelayed(deadline, PENDING_BUDGET_MS)
        tryDispatch()
        return true
    }

    fun onReadinessChanged() {
        if (!closed) tryDispatch()
    }

    fun close() {
        closed = true
        pendingUri = null
        scheduler.remove(deadline)
    }

    private fun tryDispatch() {
        val uri = pendingUri ?: return
        if (resolving) return
        // Bridge is checked first, so "bridge" is the reason when both are missing.
        val reason = when {
            !ready() -> "bridge"
            !hasFix() -> "fix"
            else -> null
        }
        if (reason != null) {
            if (reason != lastDeferReason) {
                lastDeferReason = reason
                CarLog.i("[aa] navIntent deferred reason=$reason")
            }
            return
        }
        resolving = true
        val requestSerial = serial
        resolve(uri) { result ->
            // Ignore replies for a closed instance or a superseded intent.
            if (closed || requestSerial != serial) return@resolve
            resolving = false
            pendingUri = null
            scheduler.remove(deadline)
            val target = CarNavTarget.parse(result)
            if (target == null) {
                // A null result or one without a string "reason" refuses as "unresolved".
                val reason = result?.get("reason") as? String ?: "unresolved"
                CarLog.i("[aa] navIntent refused reason=$reason")
                onRefused(reason)
                return@resolve
            }
            onTarget(target)
        }
    }

    private fun onDeadline() {
        if (closed || pendingUri == null) return
        pendingUri = null
        resolving = false
        // A resolve reply arriving after expiry is ignored.
        serial += 1
        val last = lastDeferReason ?: "unanswered"
        CarLog.w("[aa] navIntent expired after ${PENDING_BUDGET_MS}ms reason=$last")
        onExpired()
    }

    private val deadline = Runnable { onDeadline() }

    companion object {
        const val ACTION_NAVIGATE = "androidx.car.app.action.NAVIGATE"

        /** navIntent scheme allowlist — other schemes are ignored. */
        val SCHEMES = setOf("geo", "google.navigation")

        /** Total budget from intent to dispatch-or-refuse. */
        const val PENDING_BUDGET_MS = 10_000L

        /** Test query URI in query form. */
        const val RIG_QUERY_URI = "geo:0,0?q=OneHealth"

        /** Test URI with coordinates and a query. */
        const val RIG_URI = "geo:30.0729,31.4094?q=Cairo+Festival+City"
    }
}
