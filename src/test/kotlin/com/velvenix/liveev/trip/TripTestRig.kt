package com.velvenix.liveev.trip

import android.content.Context
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartSide
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf

/** A v2 snapshot that passes the validator, for the writer of [generation]. */
internal fun snapshotJson(generation: Any?, sessionId: String = "trip-1", destination: String = "Home") =
    """{"v":2,"generation":$generation,"revision":0,"phase":"guidance","route":{"route_index":0,""" +
        """"polyline":"p","points":[{"lat":24.7,"lng":46.6},{"lat":24.8,"lng":46.7}],"route_sections":[],""" +
        """"steps":[],"start_location":{"lat":24.7,"lng":46.6},"end_location":{"lat":24.8,"lng":46.7}},""" +
        """"route_fingerprint":"fp","destination_text":"$destination","origin_text":"Work","ordered_stops":[],""" +
        """"progress_along_route_m":null,"last_pose":null,"started_at":"2025-03-01T08:00:00.000Z",""" +
        """"expires_at":"2025-03-01T20:00:00.000Z","session_id":"$sessionId"}"""

/** Runs the main looper until [reply] has arrived from a background lane. */
internal fun DartSide.Reply.await(): DartSide.Reply {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (isReplied) return this
        Thread.sleep(10)
    }
    error("No reply: $this")
}

/**
 * The journal and authority wired as LiveEvTripHost wires them (authority.activate(journal)),
 * over the app's files; the journal's lane runs inline so Dart's calls answer at once. One UI
 * engine is registered on the journal channel.
 */
internal class TripRig(context: Context) {
    val journal = ActiveTripJournalCoordinator(
        storage = ActiveTripJournalFileStore(File(context.filesDir, "active_trip_journal"), { true }),
        preferences = ActiveTripJournalSharedPreferencesCleaner {
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        },
        protectedDataAvailable = { true },
        lane = Executor { it.run() },
        mainPoster = { it.run() },
    )
    val authority = NavigationTripAuthority().also { it.activate(journal) }
    val engine = FlutterEngine(context)
    val messenger get() = engine.dartExecutor.binaryMessenger
    val dart get() = engine.dartExecutor.dart
    val token = "engine-ui-${UUID.randomUUID()}"

    init {
        journal.registerEndpoint(token, messenger)
    }

    fun call(method: String, args: Map<String, Any?>): DartSide.Reply =
        dart.call(ActiveTripJournalCoordinator.CHANNEL, method, args)

    /** Dart's openWriter; returns (writerToken, generation). */
    fun openWriter(): Pair<String, Long> {
        val reply = call("openWriter", mapOf("version" to 1)).getOrThrow() as Map<*, *>
        return reply["writerToken"] as String to (reply["generation"] as Number).toLong()
    }

    fun commit(writer: Pair<String, Long>, operationId: String, snapshot: String = snapshotJson(writer.second)) =
        call(
            "commit",
            mapOf(
                "version" to 1, "writerToken" to writer.first, "generation" to writer.second,
                "snapshotJson" to snapshot, "operationId" to operationId,
            ),
        )

    /** Opens a writer and commits trip-1, as Dart does when guidance starts. */
    fun startTrip(): Pair<String, Long> = openWriter().also { commit(it, "op-start").getOrThrow() }
}
