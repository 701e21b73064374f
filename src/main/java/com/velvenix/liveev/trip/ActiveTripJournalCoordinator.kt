/*
 * Serializes every active-trip journal read and write onto one executor lane. The journal is a
 * head record that names one of two alternating snapshot slots, a separate guidance-hold record,
 * and tombstone heads that close a trip. Each Flutter engine reaches it through a MethodChannel
 * registered under a source token. receive checks argument shapes on the calling thread, enqueue
 * runs the matching perform* method on the lane, and the outcome is posted to the main thread. A
 * writer calls openWriter to get a token and generation, commits snapshots stamped with that
 * generation, then calls endWriter to tombstone the head. The in-memory counters, the single
 * writer lease and the idempotency memory are read and written only inside lane tasks.
 */
package com.velvenix.liveev.trip

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Serialized native mutation boundary for the active-trip journal.
 *
 * All counters, heads, active A/B records, stale-writer enforcement, and duplicate operation
 * memory live behind one native transaction lane.
 */
class ActiveTripJournalCoordinator(
    private val storage: ActiveTripJournalNativeStoring,
    private val preferences: ActiveTripJournalPreferencesCleaning,
    private val protectedDataAvailable: () -> Boolean,
    private val lane: Executor,
    private val mainPoster: (Runnable) -> Unit,
    private val newUuid: () -> String = { UUID.randomUUID().toString() },
    private val clock: () -> Long = { System.currentTimeMillis() },
    idempotencyLimit: Int = 256,
) : NavigationTripGuidanceHoldRecording {

    companion object {
        /**
         * Every registered endpoint opens a MethodChannel under this one name. Endpoints are told
         * apart only by the source token captured in their handler.
         */
        const val CHANNEL = "liveev/active_trip_journal"
        /**
         * Every request's version field must equal this value, or parsing throws
         * unsupported_version. Every response map echoes it under "version".
         */
        const val PROTOCOL_VERSION = 1
        private const val HEX_DIGITS = "0123456789abcdef"
        /**
         * Caps retiredSessionIds. retireSession drops the oldest entries beyond this count.
         */
        const val RETIRED_SESSION_LIMIT = 256
        /**
         * Retirement requests carry no writer token, so this fixed string fills the writer slot of
         * their idempotency key. All retirements from any source therefore share one operationId
         * namespace. It is also the storage tag when no writer holds the lease.
         */
        const val RETIREMENT_IDEMPOTENCY_TOKEN = "native-head-retirement"
        /**
         * receive answers notImplemented for any name outside this list before it looks at the
         * arguments.
         */
        val METHODS = listOf(
            "openWriter",
            "commit",
            "endWriter",
            "readState",
            "retireUnresumableHead",
        )
        /**
         * exactMap compares key sets for equality, so each set below must list every field of its
         * request. A missing or extra key makes the call malformed_request.
         */
        val VERSION_ONLY_REQUEST_KEYS = setOf("version")
        val COMMIT_REQUEST_KEYS = setOf(
            "version",
            "writerToken",
            "generation",
            "snapshotJson",
            "operationId",
        )
        val END_REQUEST_KEYS = setOf("version", "writerToken", "generation", "operationId")
        val RETIRE_REQUEST_KEYS = setOf("version", "generation", "revision", "operationId")

        /**
         * Volatile lets the unsynchronized fast path in shared see an instance that another thread
         * has fully published.
         */
        @Volatile
        private var sharedInstance: ActiveTripJournalCoordinator? = null

        /** Process-wide singleton; its single lane serializes all journal IO. */
        fun shared(context: Context): ActiveTripJournalCoordinator {
            // Double-checked creation: the common case returns without locking, and the
            // synchronized block below builds the instance at most once.
            sharedInstance?.let { return it }
            return synchronized(Companion) {
                // The application context is used so the process-wide instance holds no reference
                // to an Activity or engine context.
                sharedInstance ?: create(context.applicationContext)
                    .also { sharedInstance = it }
            }
        }

        private fun create(app: Context): ActiveTripJournalCoordinator {
            // On API levels with UserManager, isUserUnlocked is false before the first unlock
            // after boot. A null service is treated as unlocked.
            val um = app.getSystemService(UserManager::class.java)
            // The same lambda is handed to the file store and to protectedDataAvailable. This
            // keeps the locked/unavailable classification in the catch blocks consistent with the
            // store's own check.
            val unlocked: () -> Boolean = { um?.isUserUnlocked ?: true }
            val main = Handler(Looper.getMainLooper())
            // The executor has one thread, and that single thread is what serializes the journal.
            // Its daemon flag keeps it from holding the process open.
            return ActiveTripJournalCoordinator(
                storage = ActiveTripJournalFileStore(
                    File(app.filesDir, "active_trip_journal"), unlocked
                ),
                preferences = ActiveTripJournalSharedPreferencesCleaner {
                    // "FlutterSharedPreferences" is the file the Flutter shared_preferences plugin
                    // writes on Android. The cleaner clears persisted session keys from it.
                    app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                },
                protectedDataAvailable = unlocked,
                lane = Executors.newSingleThreadExecutor { r ->
                    Thread(r, "app.liveev.active-trip-journal.transaction").apply { isDaemon = true }
                },
                mainPoster = { runnable -> main.post(runnable) },
            )
        }

        /** Classifies an endpoint source token as `ui`, `headless`, or `other` for logging. */
        fun sourceRole(sourceToken: String): String = when {
            // Exact matches and prefixed tokens map to the same role. For example, "engine-ui-3"
            // and "ui" both give "ui", while "engine-3" gives "other".
            sourceToken == "ui" || sourceToken.startsWith("engine-ui-") -> "ui"
            sourceToken == "headless" || sourceToken.startsWith("engine-headless-") -> "headless"
            else -> "other"
        }

        /**
         * Builds the fingerprint stored with a commit's idempotency entry. A retry with the same
         * operationId but a different generation or snapshot then produces a different string and
         * is rejected as operation_id_reused.
         */
        private fun commitSignature(generation: Long, snapshotJson: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(snapshotJson.toByteArray(Charsets.UTF_8))
            val builder = StringBuilder(digest.size * 2 + 32)
            builder.append(generation).append('\u001F').append(snapshotJson.length).append(':')
            for (byte in digest) {
                // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and is written
                // as "ff".
                val value = byte.toInt() and 0xFF
                builder.append(HEX_DIGITS[value ushr 4])
                builder.append(HEX_DIGITS[value and 0x0F])
            }
            return builder.toString()
        }

        /**
         * The getter builds a new array on every access, so a caller that mutates the returned
         * bytes cannot change what later resets write.
         */
        val CLEARED_GUIDANCE_HOLD: ByteArray
            get() = "{\"v\":1}".toByteArray(Charsets.UTF_8)
    }

    // A data class, so equal method/writerToken/operationId triples hash to the same idempotency
    // entry. The writer token scopes an operationId to one lease, or to the shared retirement
    // scope.
    private data class IdempotencyKey(
        val method: String,
        val writerToken: String,
        val operationId: String,
    )

    // The response map stored here is replayed verbatim when the same key arrives again with a
    // matching signature.
    private class IdempotencyEntry(val signature: String, val response: Map<String, Any?>)

    // The single writer lease. A commit or end must match this lease's source token, writer token
    // and generation exactly.
    private class Writer(
        val sourceToken: String,
        val writerToken: String,
        val generation: Long,
    ) {
        /**
         * Stays null until the lease's first successful commit. While null, performOpen lets
         * another source take the lease and performEnd answers failed. Once set, later commits
         * must keep the same sessionId, startedAt and supersededPlanOwner.
         */
        var lastCommittedIdentity: ActiveTripDurableIdentity? = null
    }

    // Holds the commit arguments checked on the calling thread. The snapshot text is still
    // unparsed at this point.
    private class CommitEnvelope(
        val writerToken: String,
        val generation: Long,
        val snapshotJson: String,
        val operationId: String,
    )

    // Built on the lane once completeCommitRequest has parsed the snapshot and checked its
    // generation and revision.
    private class CommitRequest(
        val envelope: CommitEnvelope,
        val snapshot: ActiveTripParsedSnapshot,
    )

    private class EndRequest(
        val writerToken: String,
        val generation: Long,
        val operationId: String,
    )

    private class RetireRequest(
        val generation: Long,
        val revision: Long,
        val operationId: String,
    )

    // Holds the highest generation and revision found across the head and both record slots.
    // protectedSlot is the slot a new commit must not overwrite.
    private class MutationFloor(
        val head: ActiveTripJournalHead?,
        val generation: Long,
        val revision: Long,
        val protectedSlot: String?,
    )

    // A Response goes to result.success and a Failure to result.error. Rejected or failed commit,
    // end and retire statuses are Responses, so Dart receives them as ordinary results.
    private sealed class Outcome {
        class Response(val value: Map<String, Any?>) : Outcome()
        class Failure(val code: String, val message: String) : Outcome()
    }

    // Null means no lease. Only lane tasks assign it, including the revocation hop queued by
    // unregisterEndpoint.
    private var activeWriter: Writer? = null
    // This field and lastKnownRevision are in-memory high-water marks. observe only raises them,
    // so numbers issued here stay above anything seen on disk even after a later read shows lower
    // values.
    private var lastIssuedGeneration = 0L
    private var lastKnownRevision = 0L
    // Held weakly so this process-wide instance does not keep an observer alive.
    private var lifecycleObserverRef: WeakReference<JournalLifecycleObserver>? = null
    // Guards liveSourceTokens, channelsBySourceToken and the observer reference. These are touched
    // from channel threads, callers of register/unregister, and the lane.
    private val endpointLock = Any()
    private val liveSourceTokens = HashSet<String>()
    private val channelsBySourceToken = HashMap<String, MethodChannel>()
    // Starts at "b", so on an empty journal the first commit writes slot "a". observe replaces it
    // with whatever slot disk shows is in use.
    private var lastCommittedSlot = "b"
    // Insertion order makes keys.first() the oldest entry, which remember evicts first.
    private val idempotency = LinkedHashMap<IdempotencyKey, IdempotencyEntry>()
    // The limit never drops below 8. Passing 3 gives 8, while the default 256 stays 256.
    private val idempotencyLimit = maxOf(8, idempotencyLimit)
    /** Sessions closed by a tombstone; commits for them are rejected as stale. */
    private val retiredSessionIds = LinkedHashSet<String>()

    /** Held weakly; notifications fire inside the transaction lane. */
    var lifecycleObserver: JournalLifecycleObserver?
        get() = synchronized(endpointLock) { lifecycleObserverRef?.get() }
        set(value) {
            // Assigning null clears the reference. Any other value is wrapped anew, replacing the
            // previous observer.
            synchronized(endpointLock) { lifecycleObserverRef = value?.let { WeakReference(it) } }
        }

    /**
     * Clears the persisted session preferences and replaces a live journal head with a tombstone.
     * The outcome is posted to the main thread.
     */
    fun discardPersistedSessionAtLaunch(
        completion: ((ActiveTripColdLaunchResetOutcome) -> Unit)? = null
    ) {
        // The reset runs on the lane so it cannot interleave with commits. The completion, if
        // given, is posted to the main thread.
        lane.execute {
            val outcome = performColdLaunchReset()
            completion?.let { callback -> mainPoster { callback(outcome) } }
        }
    }

    // Clears preferences first, then either confirms the head is already terminal or writes a
    // tombstone above every known counter. The result becomes FAILED whenever the preference clear
    // threw, even if the journal part succeeded.
    private fun performColdLaunchReset(): ActiveTripColdLaunchResetOutcome {
        var preferencesFailed = false
        try {
            // A preference failure is only recorded, so the journal is still reset when
            // preferences cannot be cleared.
            preferences.clearPersistedSessionForColdLaunch()
        } catch (e: Exception) {
            preferencesFailed = true
        }
        try {
            storage.prepareForAccess()
            val headBytes = storage.read("liveev.active_trip.v2.head")
            // An unparseable head gives null here but non-null headBytes. It therefore skips the
            // early return below and is overwritten with a tombstone.
            val head = headBytes?.let { ActiveTripJournalHead.parse(it) }
            // Raises the in-memory counters to the head's values before new ones are derived from
            // them.
            head?.let { observe(it) }
            // No head file, or one already tombstoned, means there is nothing to discard. The
            // lease is still cleared and the hold reset.
            if (headBytes == null || head?.tombstone == true) {
                activeWriter = null
                clearDurableHoldBestEffort()
                return if (preferencesFailed) ActiveTripColdLaunchResetOutcome.FAILED
                else ActiveTripColdLaunchResetOutcome.ALREADY_HOME
            }
            // The session id is read from the record the head names so the session can be retired.
            // A missing record or a parse failure gives null, and the tombstone is written anyway
            // without retiring a session.
            val sessionId = head
                ?.takeIf { it.slot.isNotEmpty() }
                ?.let { storage.read(ActiveTripJournalNativeKey.slot(it.slot)) }
                ?.let {
                    try {
                        ActiveTripSnapshotValidator.parseSnapshot(it).identity.sessionId
                    } catch (_: Exception) {
                        null
                    }
                }
            // The new number is one above the larger of memory and disk. For example, memory 5 and
            // head 7 give 8. At Long.MAX_VALUE the reset returns FAILED without writing anything.
            val nextGeneration = incremented(maxOf(lastIssuedGeneration, head?.generation ?: 0L))
                ?: return ActiveTripColdLaunchResetOutcome.FAILED
            val nextRevision = incremented(maxOf(lastKnownRevision, head?.revision ?: 0L))
                ?: return ActiveTripColdLaunchResetOutcome.FAILED
            lastIssuedGeneration = nextGeneration
            lastKnownRevision = nextRevision
            val tombstone = ActiveTripJournalHead(
                generation = nextGeneration,
                revision = nextRevision,
                slot = "",
                tombstone = true,
            )
            storage.atomicWrite(
                TripJson.encodeBytes(tombstone.jsonObject()),
                "liveev.active_trip.v2.head",
                "cold-launch-reset",
            )
            // With the lease gone, every later commit or end from the previous writer fails the
            // lease match and is rejected as stale.
            activeWriter = null
            // A retired session id makes performCommit reject snapshots for that session, even
            // from a writer opened later.
            sessionId?.let(::retireSession)
            clearDurableHoldBestEffort()
            return if (preferencesFailed) ActiveTripColdLaunchResetOutcome.FAILED
            else ActiveTripColdLaunchResetOutcome.DISCARDED
        } catch (_: ActiveTripJournalAccessUnavailableException) {
            // The store reports protected data as inaccessible.
            return ActiveTripColdLaunchResetOutcome.UNAVAILABLE
        } catch (_: Exception) {
            // Any other failure counts as UNAVAILABLE while the device is locked, and as FAILED
            // once it is unlocked.
            return if (protectedDataAvailable()) ActiveTripColdLaunchResetOutcome.FAILED
            else ActiveTripColdLaunchResetOutcome.UNAVAILABLE
        }
    }

    // Rewrites the guidance-hold record with the minimal {"v":1} payload. Exceptions are
    // swallowed, so the hold reset cannot change the reset's outcome.
    private fun clearDurableHoldBestEffort() {
        try {
            storage.atomicWrite(
                CLEARED_GUIDANCE_HOLD,
                "liveev.active_trip.v2.guidance_hold",
                "cold-launch-reset",
            )
        } catch (_: Exception) {
            // Best effort: a failed hold reset does not change the reset outcome.
        }
    }

    /** Reports the head's lifecycle state; the snapshot is posted to the main thread. */
    fun probeHeadLifecycle(
        completion: (ActiveTripJournalHeadLifecycleSnapshot) -> Unit
    ) {
        // Runs on the lane so the read sees a head that no commit is halfway through writing.
        lane.execute {
            val snapshot = performHeadLifecycleProbe()
            mainPoster { completion(snapshot) }
        }
    }

    // A read-only classification that never writes and, unlike the other probes, does not call
    // observe. A tombstone takes precedence over the endAttempted flag.
    private fun performHeadLifecycleProbe(): ActiveTripJournalHeadLifecycleSnapshot {
        return try {
            storage.prepareForAccess()
            val bytes = storage.read("liveev.active_trip.v2.head")
                ?: return ActiveTripJournalHeadLifecycleSnapshot(
                    ActiveTripJournalHeadLifecycleState.ABSENT,
                    null,
                    null,
                )
            val head = ActiveTripJournalHead.parse(bytes)
                ?: return ActiveTripJournalHeadLifecycleSnapshot(
                    ActiveTripJournalHeadLifecycleState.INVALID,
                    null,
                    null,
                )
            ActiveTripJournalHeadLifecycleSnapshot(
                when {
                    head.tombstone -> ActiveTripJournalHeadLifecycleState.TOMBSTONED
                    head.endAttempted -> ActiveTripJournalHeadLifecycleState.END_ATTEMPTED
                    else -> ActiveTripJournalHeadLifecycleState.ACTIVE
                },
                head.generation,
                head.revision,
            )
        } catch (_: ActiveTripJournalAccessUnavailableException) {
            ActiveTripJournalHeadLifecycleSnapshot(
                ActiveTripJournalHeadLifecycleState.UNAVAILABLE,
                null,
                null,
            )
        } catch (_: Exception) {
            ActiveTripJournalHeadLifecycleSnapshot(
                if (protectedDataAvailable()) ActiveTripJournalHeadLifecycleState.INVALID
                else ActiveTripJournalHeadLifecycleState.UNAVAILABLE,
                null,
                null,
            )
        }
    }

    /**
     * Checks whether the durable head points at an unexpired, consistent record; the outcome is
     * posted to the main thread.
     */
    internal fun probeDurableActiveTrip(
        nowMillis: Long = clock(),
        completion: (ActiveTripDurableRecoveryProbeOutcome) -> Unit,
    ) {
        // nowMillis defaults to the injected clock when the call is made, not when the lane runs
        // the task.
        lane.execute {
            val outcome = performDurableRecoveryProbe(nowMillis)
            mainPoster { completion(outcome) }
        }
    }

    // Reports Active only when the head is live, names a non-empty slot, and that slot's record
    // parses with a generation and revision equal to the head's and an unexpired expires_at. Every
    // other readable state is Terminal, Expired or Invalid.
    private fun performDurableRecoveryProbe(nowMillis: Long): ActiveTripDurableRecoveryProbeOutcome {
        return try {
            storage.prepareForAccess()
            val headBytes = storage.read("liveev.active_trip.v2.head")
                ?: return ActiveTripDurableRecoveryProbeOutcome.Absent
            val head = ActiveTripJournalHead.parse(headBytes)
                ?: return ActiveTripDurableRecoveryProbeOutcome.Invalid
            observe(head)
            // A tombstoned head or one marked endAttempted is treated as finished, without reading
            // the record.
            if (head.tombstone || head.endAttempted) {
                return ActiveTripDurableRecoveryProbeOutcome.Terminal
            }
            // A live head must name a slot; an empty slot string cannot be resolved to a record
            // key.
            if (head.slot.isEmpty()) return ActiveTripDurableRecoveryProbeOutcome.Invalid
            val bytes = storage.read(ActiveTripJournalNativeKey.slot(head.slot))
                ?: return ActiveTripDurableRecoveryProbeOutcome.Invalid
            val snapshot = try {
                ActiveTripSnapshotValidator.parseSnapshot(bytes)
            } catch (_: ActiveTripJournalRequestError) {
                return ActiveTripDurableRecoveryProbeOutcome.Invalid
            }
            // Commits stamp the record with the head's generation and revision, so any difference
            // here means the record and head disagree. A missing or non-Long field gives null and
            // also fails the comparison.
            val generation = snapshot.obj["generation"] as? Long
            val revision = snapshot.obj["revision"] as? Long
            // A missing or non-string expires_at gives null, which the check below treats as
            // Invalid.
            val expiresAt = (snapshot.obj["expires_at"] as? String)
                ?.let(TripIsoDate::parseEpochMillis)
            if (generation != head.generation || revision != head.revision || expiresAt == null) {
                return ActiveTripDurableRecoveryProbeOutcome.Invalid
            }
            // Expiry is inclusive. With expiresAt 1000 and nowMillis 1000 the result is Expired.
            if (expiresAt <= nowMillis) {
                ActiveTripDurableRecoveryProbeOutcome.Expired
            } else {
                val identity = snapshot.identity
                ActiveTripDurableRecoveryProbeOutcome.Active(
                    ActiveTripDurableRecoveryIdentity(
                        identity.sessionId,
                        expiresAt,
                        head.generation,
                        head.revision,
                        "${head.generation}:${head.revision}:${head.slot}:${identity.sessionId}",
                    )
                )
            }
        } catch (_: ActiveTripJournalAccessUnavailableException) {
            ActiveTripDurableRecoveryProbeOutcome.Unavailable
        } catch (_: Exception) {
            if (protectedDataAvailable()) ActiveTripDurableRecoveryProbeOutcome.Invalid
            else ActiveTripDurableRecoveryProbeOutcome.Unavailable
        }
    }

    fun registerEndpoint(sourceToken: String, messenger: BinaryMessenger) {
        // The token is validated before any state changes, so a rejected token leaves no trace in
        // the endpoint maps.
        require(ActiveTripSnapshotValidator.isSaneToken(sourceToken)) {
            "Insane active-trip endpoint source token."
        }
        val channel = MethodChannel(messenger, CHANNEL)
        synchronized(endpointLock) {
            // Duplicates are detected through the channel map, so a token registered only through
            // registerEndpointForTesting is not caught here.
            if (channelsBySourceToken[sourceToken] != null) {
                throw IllegalStateException("Duplicate active-trip endpoint source token.")
            }
            // perform* methods test membership in this set. Adding the token before the handler is
            // installed means the first call already sees the endpoint as live.
            liveSourceTokens.add(sourceToken)
            channelsBySourceToken[sourceToken] = channel
        }
        // The handler captures sourceToken, so each call is attributed to the endpoint that
        // registered it rather than to any argument.
        channel.setMethodCallHandler { call, result -> receive(call, sourceToken, result) }
    }

    /**
     * Detach the binary messenger immediately, then enqueue a hop that clears any writer lease
     * owned by the source.
     */
    fun unregisterEndpoint(sourceToken: String, afterWriterRevoked: (() -> Unit)? = null) {
        // Removing the token under the lock means lane tasks still queued for this source find it
        // dead. Open and readState then fail with endpoint_detached, and commit and end get
        // rejectedStaleWriter.
        val channel = synchronized(endpointLock) {
            liveSourceTokens.remove(sourceToken)
            channelsBySourceToken.remove(sourceToken)
        }
        // Clearing the handler stops new calls from this messenger at once, before the lease hop
        // below runs.
        channel?.setMethodCallHandler(null)
        // The lease is revoked on the lane so it cannot race a commit already running there. The
        // callback is posted to the main thread only after the revocation.
        lane.execute {
            if (activeWriter?.sourceToken == sourceToken) activeWriter = null
            afterWriterRevoked?.let { callback -> mainPoster { callback() } }
        }
    }

    // Shape and version checks run on the calling thread, and their errors are answered
    // immediately. Only work that touches journal state is queued on the lane.
    internal fun receive(call: MethodCall, sourceToken: String, result: MethodChannel.Result) {
        if (call.method !in METHODS) {
            result.notImplemented()
            return
        }
        try {
            when (call.method) {
                "openWriter" -> {
                    validateVersionOnly(call.arguments)
                    enqueue(result) { performOpen(sourceToken) }
                }
                "readState" -> {
                    validateVersionOnly(call.arguments)
                    enqueue(result) { performReadState(sourceToken) }
                }
                "commit" -> {
                    // The envelope is checked here, but the snapshot JSON is parsed on the lane
                    // inside completeCommitRequest.
                    val envelope = parseCommitEnvelope(call.arguments)
                    enqueue(result) {
                        val request = try {
                            completeCommitRequest(envelope)
                        } catch (error: ActiveTripJournalRequestError) {
                            // A snapshot validation error keeps its own code. Without this catch,
                            // enqueue would report it as journal_io_failed.
                            return@enqueue Outcome.Failure(error.code, error.message ?: error.code)
                        }
                        performCommit(request, sourceToken)
                    }
                }
                "endWriter" -> {
                    val request = parseEnd(call.arguments)
                    enqueue(result) { performEnd(request, sourceToken) }
                }
                "retireUnresumableHead" -> {
                    val request = parseRetire(call.arguments)
                    enqueue(result) { performRetire(request, sourceToken) }
                }
                else -> result.notImplemented()
            }
        } catch (error: ActiveTripJournalRequestError) {
            // Parsing errors carry their own code and message. Any other exception thrown while
            // dispatching is reported as malformed_request.
            result.error(error.code, error.message, null)
        } catch (_: Exception) {
            result.error("malformed_request", "Malformed active-trip journal request.", null)
        }
    }

    // Each call enqueues one lane task, and that task answers result exactly once on the main
    // thread. An exception escaping the operation becomes journal_io_failed, and only its class
    // name is logged.
    private fun enqueue(result: MethodChannel.Result, operation: () -> Outcome) {
        lane.execute {
            val outcome = try {
                operation()
            } catch (exception: Exception) {
                TripLog.w("[journal] lane task failed error=${exception.javaClass.simpleName}")
                Outcome.Failure("journal_io_failed", "The active-trip journal transaction failed.")
            }
            mainPoster {
                when (outcome) {
                    is Outcome.Response -> result.success(outcome.value)
                    is Outcome.Failure -> result.error(outcome.code, outcome.message, null)
                }
            }
        }
    }

    // Grants a new lease with a generation above everything in memory or on disk. The previous
    // lease, if any, is replaced.
    private fun performOpen(sourceToken: String): Outcome {
        if (!isEndpointLive(sourceToken)) {
            return Outcome.Failure("endpoint_detached", "The Flutter endpoint is no longer live.")
        }
        val current = activeWriter
        // Another source is refused only when its lease has committed and its endpoint is still
        // live. A lease that never committed, or one held by a detached engine, is simply taken
        // over.
        if (current != null && current.sourceToken != sourceToken &&
            current.lastCommittedIdentity != null && isEndpointLive(current.sourceToken)
        ) {
            TripLog.i(
                "[journal] open REFUSED liveWriter holder=${current.sourceToken} " +
                    "leaseGen=${current.generation} newSource=$sourceToken"
            )
            return Outcome.Failure(
                "journal_writer_held",
                "Another live engine holds the committed active-trip writer lease.",
            )
        }
        return try {
            storage.prepareForAccess()
            // The floor covers both record slots as well as the head, so a generation left in a
            // record by a failed head write is still exceeded.
            val floor = readMutationFloor()
            observe(floor)
            // With lastIssuedGeneration 3 and a floor generation of 6, the new lease gets
            // generation 7.
            val nextGeneration = incremented(maxOf(lastIssuedGeneration, floor.generation))
                ?: return Outcome.Failure("journal_counter_overflow", "Active-trip generation overflow.")
            lastIssuedGeneration = nextGeneration
            val writerToken = "writer-${newUuid().lowercase()}"
            // The old writer's token and generation no longer match, so its later commits are
            // rejected as stale.
            activeWriter = Writer(sourceToken, writerToken, nextGeneration)
            notifyObserver { journalWriterAcquired(writerToken, sourceToken) }
            TripLog.i("[journal] open source=${sourceRole(sourceToken)} gen=$nextGeneration")
            Outcome.Response(
                linkedMapOf(
                    "version" to PROTOCOL_VERSION,
                    "writerToken" to writerToken,
                    "generation" to nextGeneration,
                )
            )
        } catch (_: ActiveTripJournalAccessUnavailableException) {
            // An unavailable store is reported as protected_data_unavailable only while the device
            // is locked.
            val unlocked = protectedDataAvailable()
            Outcome.Failure(
                if (!unlocked) "protected_data_unavailable" else "journal_io_failed",
                if (!unlocked) {
                    "The active-trip journal is unavailable until this device is unlocked."
                } else {
                    "Unable to open the active-trip journal writer."
                },
            )
        } catch (_: Exception) {
            Outcome.Failure("journal_io_failed", "Unable to open the active-trip journal writer.")
        }
    }

    // Returns the raw head and record JSON text for the Dart side to interpret. A missing head
    // gives two nulls, and an unparseable or tombstoned head gives the head text with a null
    // record.
    private fun performReadState(sourceToken: String): Outcome {
        if (!isEndpointLive(sourceToken)) {
            return Outcome.Failure("endpoint_detached", "The Flutter endpoint is no longer live.")
        }
        return try {
            storage.prepareForAccess()
            val headBytes = storage.read("liveev.active_trip.v2.head")
                ?: return Outcome.Response(
                    readStateResponse(headJson = null, recordJson = null)
                )
            val headJson = TripJson.decodeUtf8(headBytes)
            val head = ActiveTripJournalHead.parse(headBytes)
                ?: return Outcome.Response(
                    readStateResponse(headJson = headJson, recordJson = null)
                )
            observe(head)
            if (head.tombstone) {
                Outcome.Response(
                    readStateResponse(headJson = headJson, recordJson = null)
                )
            } else {
                // The record is read from the slot the live head names. A missing record file
                // gives a null recordJson.
                val recordBytes = storage.read(ActiveTripJournalNativeKey.slot(head.slot))
                Outcome.Response(
                    readStateResponse(
                        headJson = headJson,
                        recordJson = recordBytes?.let(TripJson::decodeUtf8),
                    )
                )
            }
        } catch (_: ActiveTripJournalAccessUnavailableException) {
            val unlocked = protectedDataAvailable()
            Outcome.Failure(
                if (!unlocked) "protected_data_unavailable" else "journal_io_failed",
                if (!unlocked) {
                    "The active-trip journal is unavailable until this device is unlocked."
                } else {
                    "Unable to read the active-trip journal."
                },
            )
        } catch (_: Exception) {
            Outcome.Failure("journal_io_failed", "Unable to read the active-trip journal.")
        }
    }

    // readState always has both keys, with protocol NULLs for absent/tombstone storage.
    private fun readStateResponse(headJson: String?, recordJson: String?): Map<String, Any?> =
        linkedMapOf(
            "version" to PROTOCOL_VERSION,
            "headJson" to headJson,
            "recordJson" to recordJson,
        )

    // The checks run in this order: endpoint liveness, idempotent replay, lease match, retired
    // session, identity continuity, disk floor. The record is written before the head. Each
    // decision after the replay check is remembered under the operation key.
    private fun performCommit(request: CommitRequest, sourceToken: String): Outcome {
        if (!isEndpointLive(sourceToken)) {
            // This rejection is not remembered, because the endpoint is gone and no retry can come
            // from it.
            return Outcome.Response(commitResponse(status = "rejectedStaleWriter", revision = null))
        }
        val envelope = request.envelope
        val key = IdempotencyKey("commit", envelope.writerToken, envelope.operationId)
        val signature = commitSignature(envelope.generation, envelope.snapshotJson)
        // The replay check comes before the lease check, so a retried commit returns its original
        // answer even after the lease has changed.
        idempotentReplay(key, signature)?.let { return it }
        val writer = activeWriter
        if (
            writer == null ||
            writer.sourceToken != sourceToken ||
            writer.writerToken != envelope.writerToken ||
            writer.generation != envelope.generation
        ) {
            // A stale rejection is remembered, so a retry with the same operationId gets the same
            // rejection.
            return remember(key, signature, commitResponse("rejectedStaleWriter", null))
        }
        val identity = request.snapshot.identity
        // Sessions closed by an end, a cold-launch reset or eviction-free retirement cannot be
        // committed again under any writer.
        if (identity.sessionId in retiredSessionIds) {
            return remember(key, signature, commitResponse("rejectedStaleWriter", null))
        }
        // After the first commit a lease is bound to one trip identity. A snapshot with a
        // different sessionId, startedAt or supersededPlanOwner revokes the lease as well as being
        // rejected.
        writer.lastCommittedIdentity?.let { committed ->
            if (
                committed.sessionId != identity.sessionId ||
                committed.startedAt != identity.startedAt ||
                committed.supersededPlanOwner != identity.supersededPlanOwner
            ) {
                activeWriter = null
                return remember(key, signature, commitResponse("rejectedStaleWriter", null))
            }
        }
        return try {
            storage.prepareForAccess()
            val floor = readMutationFloor()
            observe(floor)
            // If the head on disk has a newer generation, or is a tombstone at or above this
            // lease's generation, the lease is revoked. For example, lease 7 against head 8, or
            // against a tombstone at 7, is rejected.
            floor.head?.let { head ->
                if (head.generation > writer.generation ||
                    (head.tombstone && head.generation >= writer.generation)
                ) {
                    activeWriter = null
                    return remember(key, signature, commitResponse("rejectedStaleWriter", null))
                }
            }
            // The revision is one above memory and the floor. An overflow throws and is caught
            // below as a failed commit.
            val nextRevision = incremented(maxOf(lastKnownRevision, floor.revision))
                ?: throw ActiveTripJournalRequestError("journal_counter_overflow", "Active-trip revision overflow.")
            lastKnownRevision = nextRevision
            // The slot to preserve is the live head's slot if there is one. Otherwise it is the
            // newest readable record's slot, and otherwise the last slot committed in memory.
            val currentSlot = floor.head?.takeUnless { it.tombstone }?.slot
                ?: floor.protectedSlot ?: lastCommittedSlot
            // The write goes to the other slot, so the record the head currently names is left
            // untouched. Head on "a" writes "b"; head on "b", or any other value, writes "a".
            val targetSlot = if (currentSlot == "a") "b" else "a"
            // The copy replaces the submitted revision 0 and re-stamps the generation with the
            // values the durable head will carry.
            val durable = LinkedHashMap(request.snapshot.obj).apply {
                put("generation", writer.generation)
                put("revision", nextRevision)
            }
            storage.atomicWrite(
                TripJson.encodeBytes(durable),
                ActiveTripJournalNativeKey.slot(targetSlot),
                writer.writerToken,
            )
            val head = ActiveTripJournalHead(
                generation = writer.generation,
                revision = nextRevision,
                slot = targetSlot,
                tombstone = false,
            )
            // The record is written before the head, so a failed head write leaves the previous
            // head authoritative.
            storage.atomicWrite(
                TripJson.encodeBytes(head.jsonObject()),
                "liveev.active_trip.v2.head",
                writer.writerToken,
            )
            // The slot and identity are updated only after both writes succeed, so a failed write
            // leaves the lease able to retry under its previous identity.
            lastCommittedSlot = targetSlot
            writer.lastCommittedIdentity = identity
            notifyObserver { journalTripCommitted(identity.sessionId, writer.writerToken) }
            TripLog.i("[journal] commit rev=$nextRevision")
            remember(key, signature, commitResponse(status = "committed", revision = nextRevision))
        } catch (exception: Exception) {
            TripLog.w("[journal] commit failed error=${exception.javaClass.simpleName}")
            remember(key, signature, commitResponse(status = "failed", revision = null))
        }
    }

    // Ends a lease that has committed. It runs the preference cleanup, tombstones the head above
    // every known counter, retires the session and notifies the observer. On failure it falls back
    // to an end-attempted marker.
    private fun performEnd(request: EndRequest, sourceToken: String): Outcome {
        if (!isEndpointLive(sourceToken)) {
            return Outcome.Response(endResponse("rejectedStaleWriter", null))
        }
        val key = IdempotencyKey("endWriter", request.writerToken, request.operationId)
        // An end has no payload, so its signature is just the generation. The same operationId
        // with another generation counts as reuse.
        val signature = request.generation.toString()
        idempotentReplay(key, signature)?.let { return it }
        val writer = activeWriter
        if (
            writer == null ||
            writer.sourceToken != sourceToken ||
            writer.writerToken != request.writerToken ||
            writer.generation != request.generation
        ) {
            return remember(key, signature, endResponse("rejectedStaleWriter", null))
        }
        // A lease that never committed cannot be ended. It stays in place and the failed status is
        // remembered.
        val identity = writer.lastCommittedIdentity
            ?: return remember(key, signature, endResponse("failed", null))
        // The lease is revoked before any IO, so even a failed end leaves no writer able to
        // commit.
        activeWriter = null
        return try {
            // The cleanup runs before the journal write. If it throws, no tombstone is written and
            // the catch below marks the head end-attempted instead.
            val disposition = preferences.performTerminalCleanup(identity.supersededPlanOwner)
            storage.prepareForAccess()
            val floor = readMutationFloor()
            observe(floor)
            // Including the writer's own generation guarantees the tombstone outranks it. With
            // memory, writer and floor all at 7, the tombstone gets 8.
            val generation = incremented(maxOf(lastIssuedGeneration, writer.generation, floor.generation))
                ?: throw ActiveTripJournalRequestError(
                    "journal_counter_overflow", "Active-trip tombstone counter overflow."
                )
            val revision = incremented(maxOf(lastKnownRevision, floor.revision))
                ?: throw ActiveTripJournalRequestError(
                    "journal_counter_overflow", "Active-trip tombstone counter overflow."
                )
            lastIssuedGeneration = generation
            lastKnownRevision = revision
            val tombstone = ActiveTripJournalHead(
                generation = generation,
                revision = revision,
                slot = "",
                tombstone = true,
            )
            storage.atomicWrite(
                TripJson.encodeBytes(tombstone.jsonObject()),
                "liveev.active_trip.v2.head",
                writer.writerToken,
            )
            // Once the session is retired, a replay of the same trip snapshot under a fresh lease
            // is rejected.
            retireSession(identity.sessionId)
            notifyObserver { journalWriterEnded(writer.writerToken) }
            TripLog.i("[journal] end disposition=${disposition.wire}")
            remember(key, signature, endResponse("ended", disposition))
        } catch (exception: Exception) {
            // The marker lets later probes report END_ATTEMPTED or Terminal for the head that
            // could not be tombstoned.
            try {
                performEndAttemptedMarkerWrite(writer.writerToken)
            } catch (_: Exception) {
                // Best effort; the original failure is what gets reported.
            }
            TripLog.w("[journal] end failed error=${exception.javaClass.simpleName}")
            remember(key, signature, endResponse("failed", null))
        }
    }

    // Tombstones a head only if it still has the exact generation and revision the caller
    // observed, and only if no lease at or above that generation exists. Failures are not
    // remembered, so a retry with the same operationId tries again.
    private fun performRetire(request: RetireRequest, sourceToken: String): Outcome {
        if (!isEndpointLive(sourceToken)) {
            // A detached endpoint gets failed without touching the idempotency memory.
            return Outcome.Response(retireResponse("failed"))
        }
        val operationScope = RETIREMENT_IDEMPOTENCY_TOKEN
        val key = IdempotencyKey(
            "retireUnresumableHead",
            operationScope,
            request.operationId,
        )
        // For generation 5 and revision 9 the signature is "5:9". The same operationId with other
        // numbers is reported as reuse.
        val signature = "${request.generation}:${request.revision}"
        idempotentReplay(key, signature)?.let { return it }
        return try {
            // Retirement only tombstones the head at the exact observed generation/revision; it
            // does not require a live writer identity.
            storage.prepareForAccess()
            // A missing head is already terminal as far as retirement is concerned.
            val headBytes = storage.read("liveev.active_trip.v2.head")
                ?: return remember(key, signature, retireResponse("alreadyTerminal"))
            // An unparseable head cannot be matched against the requested numbers, so it is
            // reported as superseded.
            val head = ActiveTripJournalHead.parse(headBytes)
                ?: return remember(key, signature, retireResponse("supersededHead"))
            val floor = readMutationFloor()
            observe(floor)
            if (head.tombstone) {
                return remember(key, signature, retireResponse("alreadyTerminal"))
            }
            // Any commit, end or reset since the caller read the head changes these numbers, so
            // the retirement no longer applies.
            if (head.generation != request.generation || head.revision != request.revision) {
                return remember(key, signature, retireResponse("supersededHead"))
            }
            // Any lease whose generation is at or above the head's blocks retirement. For example,
            // head generation 5 with lease 6 is refused as superseded, while lease 4 allows it.
            activeWriter?.let { writer ->
                if (writer.generation >= head.generation) {
                    TripLog.i(
                        "[journal] retire REFUSED liveWriter gen=${head.generation} " +
                            "rev=${head.revision} leaseGen=${writer.generation}"
                    )
                    return remember(key, signature, retireResponse("supersededHead"))
                }
            }
            // The tombstone numbers come from memory and the floor, the same way a cold-launch
            // reset derives them.
            val nextGeneration = incremented(maxOf(lastIssuedGeneration, floor.generation))
                ?: throw ActiveTripJournalRequestError(
                    "journal_counter_overflow", "Active-trip tombstone counter overflow."
                )
            val nextRevision = incremented(maxOf(lastKnownRevision, floor.revision))
                ?: throw ActiveTripJournalRequestError(
                    "journal_counter_overflow", "Active-trip tombstone counter overflow."
                )
            lastIssuedGeneration = nextGeneration
            lastKnownRevision = nextRevision
            val tombstone = ActiveTripJournalHead(
                generation = nextGeneration,
                revision = nextRevision,
                slot = "",
                tombstone = true,
            )
            storage.atomicWrite(
                TripJson.encodeBytes(tombstone.jsonObject()),
                "liveev.active_trip.v2.head",
                activeWriter?.writerToken ?: operationScope,
            )
            // Any older lease is cleared, because the tombstone now outranks it.
            activeWriter = null
            remember(key, signature, retireResponse("retired"))
        } catch (_: Exception) {
            // The failed status is returned without being remembered.
            Outcome.Response(retireResponse("failed"))
        }
    }

    // Builds the retirement reply, which has only version and status; commit and end replies add
    // revision or planDisposition.
    private fun retireResponse(status: String): Map<String, Any?> =
        linkedMapOf("version" to PROTOCOL_VERSION, "status" to status)

    /**
     * Marks the current head as end-attempted without revoking the writer or tombstoning the head.
     * The result is posted to the main thread.
     */
    internal fun recordEndAttemptedMarker(
        completion: (Result<ActiveTripEndAttemptedMarkerDisposition>) -> Unit
    ) {
        // Runs on the lane. Exceptions are captured into the Result instead of reaching enqueue's
        // handler.
        lane.execute {
            val result = runCatching {
                // With no lease the storage tag falls back to "native-host".
                performEndAttemptedMarkerWrite(activeWriter?.writerToken ?: "native-host")
            }
            mainPoster { completion(result) }
        }
    }

    // Rewrites a live head with the same generation, revision and slot and with endAttempted set,
    // so no counter advances. An absent or unparseable head, a tombstone, or a head already marked
    // is left alone, and the matching disposition is returned.
    private fun performEndAttemptedMarkerWrite(
        writerToken: String
    ): ActiveTripEndAttemptedMarkerDisposition {
        storage.prepareForAccess()
        val head = storage.read("liveev.active_trip.v2.head")
            ?.let(ActiveTripJournalHead::parse)
            ?: return ActiveTripEndAttemptedMarkerDisposition.ABSENT
        if (head.tombstone) return ActiveTripEndAttemptedMarkerDisposition.TOMBSTONED
        if (head.endAttempted) return ActiveTripEndAttemptedMarkerDisposition.ALREADY_MARKED

        // observe runs only on the path that writes, after the early returns.
        observe(head)
        storage.atomicWrite(
            TripJson.encodeBytes(
                ActiveTripJournalHead(
                    generation = head.generation,
                    revision = head.revision,
                    slot = head.slot,
                    tombstone = false,
                    endAttempted = true,
                ).jsonObject()
            ),
            "liveev.active_trip.v2.head",
            writerToken,
        )
        TripLog.i("[journal] endAttempted marked")
        return ActiveTripEndAttemptedMarkerDisposition.MARKED
    }

    // Reads run on the writer lane, and the completion is invoked there as well.
    override fun loadGuidanceHoldRecord(completion: (ByteArray?) -> Unit) {
        lane.execute {
            // A read failure is passed on as null, the same value as an absent hold record.
            val bytes = try {
                storage.prepareForAccess()
                storage.read("liveev.active_trip.v2.guidance_hold")
            } catch (_: Exception) {
                null
            }
            // The completion runs on the lane thread, so it must not block or queue more lane work
            // and then wait on it.
            completion(bytes)
        }
    }

    // Fire-and-forget: the write is queued and the caller gets no result. A failure is only
    // logged.
    override fun storeGuidanceHoldRecord(data: ByteArray) {
        lane.execute {
            try {
                storage.prepareForAccess()
                // The write is tagged with the current lease's token, or "native-host" when there
                // is no lease.
                storage.atomicWrite(
                    data,
                    "liveev.active_trip.v2.guidance_hold",
                    activeWriter?.writerToken ?: "native-host",
                )
            } catch (_: Exception) {
                TripLog.w("[trip-guidance] decision=durableWriteFailed reason=io")
            }
        }
    }

    private fun validateVersionOnly(arguments: Any?) {
        // Only {"version": n} is accepted; any other key makes the request malformed.
        val values = exactMap(arguments, VERSION_ONLY_REQUEST_KEYS)
        val version = ActiveTripSnapshotValidator.integer(values["version"], 1L)
        if (version != PROTOCOL_VERSION.toLong()) {
            throw ActiveTripJournalRequestError(
                "unsupported_version", "Unsupported active-trip journal protocol version."
            )
        }
    }

    // Validates commit arguments without parsing the snapshot JSON. The snapshot must be a
    // non-empty string within the validator's UTF-8 byte limit.
    private fun parseCommitEnvelope(arguments: Any?): CommitEnvelope {
        val values = exactMap(arguments, COMMIT_REQUEST_KEYS)
        requireProtocolVersion(values)
        val writerToken = ActiveTripSnapshotValidator.saneToken(values["writerToken"], "writerToken")
        val generation = ActiveTripSnapshotValidator.integer(values["generation"], 1L)
        val operationId = ActiveTripSnapshotValidator.saneToken(values["operationId"], "operationId")
        // A non-string snapshotJson gives null and is rejected below along with empty or oversized
        // text.
        val rawSnapshot = values["snapshotJson"] as? String
        if (
            rawSnapshot == null ||
            rawSnapshot.isEmpty() ||
            ActiveTripSnapshotValidator.utf8Length(rawSnapshot) > ActiveTripSnapshotValidator.MAXIMUM_SNAPSHOT_UTF8_BYTES
        ) {
            throw ActiveTripJournalRequestError(
                "malformed_request", "snapshotJson must be a bounded UTF-8 JSON string."
            )
        }
        return CommitEnvelope(writerToken, generation, rawSnapshot, operationId)
    }

    /** Runs on the lane. */
    private fun completeCommitRequest(envelope: CommitEnvelope): CommitRequest {
        // Parsing can throw ActiveTripJournalRequestError. The commit branch in receive turns that
        // into a Failure with the error's code.
        val snapshot = ActiveTripSnapshotValidator.parseSnapshot(envelope.snapshotJson)
        val envelopeGeneration = ActiveTripSnapshotValidator.snapshotInteger(
            snapshot.obj["generation"], 1L
        )
        // Revision must be 0, because native assigns the durable revision when it commits.
        // Generation must equal the envelope's, so a snapshot stamped for generation 6 fails when
        // it is sent under a writer at generation 7.
        val envelopeRevision = ActiveTripSnapshotValidator.snapshotInteger(
            snapshot.obj["revision"], 0L
        )
        // The submitted snapshot must carry the writer generation and revision zero; native
        // assigns the durable revision on commit.
        if (envelopeGeneration != envelope.generation ||
            envelopeRevision != 0L
        ) {
            throw ActiveTripSnapshotValidator.malformedSnapshot(
                "snapshot generation must match the writer and revision must be zero."
            )
        }
        return CommitRequest(envelope, snapshot)
    }

    // The generation in an end request must equal the lease's generation, or performEnd rejects it
    // as stale.
    private fun parseEnd(arguments: Any?): EndRequest {
        val values = exactMap(arguments, END_REQUEST_KEYS)
        requireProtocolVersion(values)
        return EndRequest(
            ActiveTripSnapshotValidator.saneToken(values["writerToken"], "writerToken"),
            ActiveTripSnapshotValidator.integer(values["generation"], 1L),
            ActiveTripSnapshotValidator.saneToken(values["operationId"], "operationId"),
        )
    }

    // The generation and revision are the head values the caller observed; performRetire compares
    // them with the head for exact equality.
    private fun parseRetire(arguments: Any?): RetireRequest {
        val values = exactMap(arguments, RETIRE_REQUEST_KEYS)
        requireProtocolVersion(values)
        return RetireRequest(
            ActiveTripSnapshotValidator.integer(values["generation"], 1L),
            ActiveTripSnapshotValidator.integer(values["revision"], 1L),
            ActiveTripSnapshotValidator.saneToken(values["operationId"], "operationId"),
        )
    }

    private fun exactMap(value: Any?, keys: Set<String>): Map<*, *> {
        // Anything that is not a map, such as a list or null, fails the same way as a map with the
        // wrong keys.
        val values = value as? Map<*, *>
        // Comparing key sets rejects both missing and extra fields. For example,
        // {"version":1,"extra":2} fails a version-only check.
        if (values == null || values.keys != keys) {
            throw ActiveTripJournalRequestError(
                "malformed_request", "Active-trip journal request has unexpected fields."
            )
        }
        return values
    }

    private fun requireProtocolVersion(values: Map<*, *>) {
        // Shares the version rule with validateVersionOnly for requests that also carry other
        // fields.
        if (ActiveTripSnapshotValidator.integer(values["version"], 1L) != PROTOCOL_VERSION.toLong()) {
            throw ActiveTripJournalRequestError(
                "unsupported_version", "Unsupported active-trip journal protocol version."
            )
        }
    }

    // Reads the head and both record slots and returns their maximum generation and revision. A
    // missing or unparseable record is skipped. A missing or unparseable head leaves only the
    // records to set the floor.
    private fun readMutationFloor(): MutationFloor {
        val head = storage.read("liveev.active_trip.v2.head")
            ?.let(ActiveTripJournalHead::parse)
        var generation = head?.generation ?: 0L
        var revision = head?.revision ?: 0L
        var protectedSlot: String? = null
        var protectedGeneration = 0L
        var protectedRevision = 0L
        for ((slot, key) in listOf(
            "a" to "liveev.active_trip.v2.record_a",
            "b" to "liveev.active_trip.v2.record_b",
        )) {
            val bytes = storage.read(key) ?: continue
            // Only the record's generation and revision are needed here, as the first and second
            // values of the pair.
            val witness = ActiveTripJournalHead.parseRecordEnvelope(bytes) ?: continue
            val witnessGeneration = witness.first
            val witnessRevision = witness.second
            // The floor advances past every readable record, even when the head is missing,
            // unparseable, or a tombstone.
            generation = maxOf(generation, witnessGeneration)
            revision = maxOf(revision, witnessRevision)
            // The newest record is chosen by highest revision, with ties going to the higher
            // generation. Slot a with generation 3 and revision 9 against slot b with generation 4
            // and revision 9 picks b.
            if (protectedSlot == null ||
                witnessRevision > protectedRevision ||
                (witnessRevision == protectedRevision && witnessGeneration > protectedGeneration)
            ) {
                protectedSlot = slot
                protectedGeneration = witnessGeneration
                protectedRevision = witnessRevision
            }
        }
        return MutationFloor(
            head = head,
            generation = generation,
            revision = revision,
            protectedSlot = head?.takeUnless { it.tombstone }?.slot ?: protectedSlot,
        )
    }

    // Merges disk state into memory by only ever raising the counters. A floor with no protected
    // slot leaves lastCommittedSlot unchanged.
    private fun observe(floor: MutationFloor) {
        lastIssuedGeneration = maxOf(lastIssuedGeneration, floor.generation)
        lastKnownRevision = maxOf(lastKnownRevision, floor.revision)
        floor.protectedSlot?.let { lastCommittedSlot = it }
    }

    // Wraps a lone head as a floor. A tombstone contributes its counters but no slot.
    private fun observe(head: ActiveTripJournalHead) {
        observe(
            MutationFloor(
                head = head,
                generation = head.generation,
                revision = head.revision,
                protectedSlot = head.takeUnless { it.tombstone }?.slot,
            )
        )
    }

    // revision is null for every status except committed.
    private fun commitResponse(status: String, revision: Long?): Map<String, Any?> =
        linkedMapOf("version" to PROTOCOL_VERSION, "status" to status, "revision" to revision)

    // planDisposition is null unless the end succeeded.
    private fun endResponse(status: String, disposition: ActiveTripPlanDisposition?): Map<String, Any?> =
        linkedMapOf(
            "version" to PROTOCOL_VERSION,
            "status" to status,
            "planDisposition" to disposition?.wire,
        )

    // Returns null when the key is new. Returns the stored response when the signature matches,
    // and operation_id_reused when it differs. The reuse failure is not itself remembered.
    private fun idempotentReplay(key: IdempotencyKey, signature: String): Outcome? {
        val stored = idempotency[key] ?: return null
        if (stored.signature != signature) {
            return Outcome.Failure(
                "operation_id_reused", "operationId was reused for a different operation."
            )
        }
        return Outcome.Response(stored.response)
    }

    // Stores the entry and then evicts the oldest entries until the size fits the limit. With the
    // limit at 8, storing a ninth key drops the first one stored.
    private fun remember(key: IdempotencyKey, signature: String, response: Map<String, Any?>): Outcome {
        idempotency[key] = IdempotencyEntry(signature, response)
        while (idempotency.size > idempotencyLimit) {
            idempotency.remove(idempotency.keys.first())
        }
        return Outcome.Response(response)
    }

    private fun retireSession(sessionId: String) {
        // A duplicate id is ignored and keeps its place in eviction order. Only a new id can push
        // the set past the limit.
        if (retiredSessionIds.add(sessionId)) {
            while (retiredSessionIds.size > RETIRED_SESSION_LIMIT) {
                retiredSessionIds.remove(retiredSessionIds.first())
            }
        }
    }

    // Reads the live set under the lock, because register and unregister change it off the lane.
    private fun isEndpointLive(sourceToken: String): Boolean =
        synchronized(endpointLock) { sourceToken in liveSourceTokens }

    // Returns null instead of wrapping past Long.MAX_VALUE.
    private fun incremented(value: Long): Long? {
        // Callers turn this null into journal_counter_overflow or a FAILED reset instead of
        // issuing a number that would wrap negative.
        if (value == Long.MAX_VALUE) {
            return null
        }
        return value + 1L
    }

    // Observer failures are logged and never alter the journal outcome.
    private inline fun notifyObserver(event: JournalLifecycleObserver.() -> Unit) {
        // The getter reads the weak reference under endpointLock. The observer is then called
        // outside that lock, on the lane.
        val observer = lifecycleObserver ?: return
        try {
            observer.event()
        } catch (error: Exception) {
            TripLog.w(
                "[journal] lifecycle observer failed error=${error.javaClass.simpleName}"
            )
        }
    }

    // Test-only: marks a source token live without attaching a channel.
    fun registerEndpointForTesting(sourceToken: String) {
        // Unlike registerEndpoint, no channel is recorded, so duplicates are not detected.
        require(ActiveTripSnapshotValidator.isSaneToken(sourceToken))
        synchronized(endpointLock) { liveSourceTokens.add(sourceToken) }
    }

    fun unregisterEndpointForTesting(sourceToken: String) {
        // Mirrors unregisterEndpoint: the token leaves the live set immediately, and any lease it
        // held is cleared on the lane.
        synchronized(endpointLock) { liveSourceTokens.remove(sourceToken) }
        lane.execute { if (activeWriter?.sourceToken == sourceToken) activeWriter = null }
    }

    // Test-only: routes a call through the same dispatch a channel uses.
    fun invokeForTesting(method: String, arguments: Any?, sourceToken: String, result: MethodChannel.Result) {
        // Builds a MethodCall and passes it through receive, so tests go through the same argument
        // checks and lane queueing as channel traffic.
        receive(MethodCall(method, arguments), sourceToken, result)
    }

    // Reads the idempotency signatures on the transaction lane and posts them to the main thread.
    fun idempotencySignaturesForTesting(completion: (List<String>) -> Unit) {
        lane.execute {
            // The map is read on the lane, because only lane tasks modify it.
            val signatures = idempotency.values.map { it.signature }
            mainPoster { completion(signatures) }
        }
    }

}
