/*
 * Drives the trip journal's channel the way Dart does. A writer is opened to get a token and a
 * generation, each commit carries both plus an operationId, and readState returns the committed
 * record. The tests check the durable files after a commit, the error code for each kind of
 * malformed request, the refusal of a superseded or ended writer, and the replay of a repeated
 * operationId. Every test except the first builds a TripRig, which registers one UI engine on a
 * journal kept in the app's files directory.
 */
package com.velvenix.liveev.trip

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActiveTripJournalTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun dartOpensCommitsAndReadsTheJournalOnItsEngine() {
        // As LiveEvTripHost: the shared journal, registered on the UI engine's messenger.
        val journal = ActiveTripJournalCoordinator.shared(context)
        val engine = FlutterEngine(context)
        journal.registerEndpoint("engine-ui-${UUID.randomUUID()}", engine.dartExecutor.binaryMessenger)
        val dart = engine.dartExecutor.dart
        val channel = ActiveTripJournalCoordinator.CHANNEL

        // await() idles the main looper until the reply lands; without it, getOrThrow could run
        // before a reply posted from another lane has arrived.
        val open = dart.call(channel, "openWriter", mapOf("version" to 1)).await().getOrThrow() as Map<*, *>
        val writerToken = open["writerToken"] as String
        // The generation is read as Number because the decoded reply may hold it as Int or Long.
        val generation = (open["generation"] as Number).toLong()
        val commit = dart.call(
            channel, "commit",
            mapOf(
                "version" to 1, "writerToken" to writerToken, "generation" to generation,
                "snapshotJson" to snapshotJson(generation), "operationId" to "op-1",
            ),
        ).await().getOrThrow() as Map<*, *>
        assertEquals("committed", commit["status"])
        val state = dart.call(channel, "readState", mapOf("version" to 1)).await().getOrThrow() as Map<*, *>

        val record = TripJson.parse(state["recordJson"] as String) as Map<*, *>
        assertEquals("trip-1", record["session_id"])
        // The record's own revision must match the one the commit reported.
        assertEquals(commit["revision"], record["revision"])
        val directory = File(context.filesDir, "active_trip_journal")
        val head = ActiveTripJournalHead.parse(File(directory, ActiveTripJournalNativeKey.HEAD).readBytes())!!
        // The head on disk is expected to name this writer's generation, the committed revision
        // and slot "a" as the slot that holds the record.
        assertEquals(ActiveTripJournalHead(generation, (commit["revision"] as Number).toLong(), "a", false), head)
        // Slot A holds exactly the text that readState returned, byte for byte.
        assertEquals(state["recordJson"], File(directory, ActiveTripJournalNativeKey.SLOT_A).readText())
    }

    @Test
    fun malformedRequestsAreAnsweredWithTheirErrorCodes() {
        val rig = TripRig(context)
        val writer = rig.openWriter()
        fun code(reply: io.flutter.embedding.engine.dart.DartSide.Reply) = reply.exception?.code

        // An unexpected extra key is refused, so each method accepts only its exact set of keys.
        assertEquals("malformed_request", code(rig.call("openWriter", mapOf("version" to 1, "extra" to true))))
        assertEquals("unsupported_version", code(rig.call("readState", mapOf("version" to 2))))
        // endWriter without writerToken, generation and operationId is a malformed request, not a
        // stale one.
        assertEquals("malformed_request", code(rig.call("endWriter", mapOf("version" to 1))))
        // "[1]" is valid JSON but not an object, so the snapshot is refused rather than the
        // request.
        assertEquals("malformed_snapshot", code(rig.commit(writer, "op-1", snapshot = "[1]")))
        // A snapshot whose generation differs from the writer's is also reported as
        // malformed_snapshot.
        assertEquals("malformed_snapshot", code(rig.commit(writer, "op-2", snapshot = snapshotJson(writer.second + 1))))
        // An operationId with a leading space is refused instead of being trimmed.
        assertEquals("malformed_request", code(rig.commit(writer, " op-3")))
        // An unknown method gets notImplemented rather than an error code.
        assertTrue(rig.call("dropEverything", mapOf("version" to 1)).isNotImplemented)
    }

    @Test
    fun aStaleWriterIsRejected() {
        val rig = TripRig(context)
        val first = rig.openWriter()
        // Opening a second writer supersedes the first one's token.
        val second = rig.openWriter()
        // A stale writer is a normal reply with a status, so getOrThrow succeeds and the reply
        // simply has no revision.
        val stale = rig.commit(first, "op-1").getOrThrow() as Map<*, *>
        assertEquals("rejectedStaleWriter", stale["status"])
        assertNull(stale["revision"])

        // Once the trip is ended, its writer can't commit again.
        assertEquals("committed", (rig.commit(second, "op-2").getOrThrow() as Map<*, *>)["status"])
        val end = mapOf("version" to 1, "writerToken" to second.first, "generation" to second.second, "operationId" to "op-3")
        assertEquals("ended", (rig.call("endWriter", end).getOrThrow() as Map<*, *>)["status"])
        // After endWriter, even the newest writer is refused as stale.
        assertEquals("rejectedStaleWriter", (rig.commit(second, "op-4").getOrThrow() as Map<*, *>)["status"])
    }

    @Test
    fun aCommitIsIdempotentPerOperationId() {
        val rig = TripRig(context)
        val writer = rig.openWriter()
        val first = rig.commit(writer, "op-1").getOrThrow()
        // Repeating op-1 with the same snapshot replays the first reply, revision included,
        // instead of committing again.
        assertEquals(first, rig.commit(writer, "op-1").getOrThrow())
        val next = rig.commit(writer, "op-2", snapshotJson(writer.second, destination = "Office")).getOrThrow() as Map<*, *>
        assertNotEquals((first as Map<*, *>)["revision"], next["revision"])

        // The same operationId for another snapshot is refused, not committed.
        val reused = rig.commit(writer, "op-1", snapshotJson(writer.second, destination = "Gym"))
        // Reusing op-1 for a different snapshot is an error, not a replay.
        assertEquals("operation_id_reused", reused.exception?.code)
        val state = rig.call("readState", mapOf("version" to 1)).getOrThrow() as Map<*, *>
        // The stored record still names "Office", so the refused commit left op-2's record in
        // place.
        assertTrue((state["recordJson"] as String).contains("\"Office\""))
    }
}
