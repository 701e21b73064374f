/*
 * Registers RecentDestinationCoordinator on a bare engine, without MainActivity. It checks how
 * record merges nearby places, caps the list at six and handles a repeated idempotency key,
 * reading the order back as place ids.
 */
package com.velvenix.liveev

import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecentDestinationCoordinatorTest {

    @Test
    fun nearPlacesWithOverlappingLabelsMergeSixAreKeptAndARepeatedRequestChangesNothing() {
        val app = RuntimeEnvironment.getApplication()
        val engine = FlutterEngine(app)
        RecentDestinationCoordinator.register(app, engine.dartExecutor)
        val dart = engine.dartExecutor.dart
        fun record(key: String, id: String, label: String, lat: Double) = dart.invokeMethod(
            CHANNEL, "record",
            mapOf("version" to 1, "idempotencyKey" to key, "destination" to mapOf("placeId" to id, "label" to label, "lat" to lat, "lng" to 46.6753)),
        )
        fun read() = ((dart.invokeMethod(CHANNEL, "read", mapOf("version" to 1)) as Map<*, *>)["destinations"] as List<*>)
            .map { (it as Map<*, *>)["placeId"] }

        record("k1", "p1", "Cafe Nero, Olaya", 24.7136)
        record("k2", "p2", "cafe nero", 24.7138) // 22 m away: the same place, now newest
        record("k3", "p3", "Pharmacy", 24.7138) // same spot, other name
        record("k4", "p4", "Cafe Nero", 24.7152) // 156 m from p2
        // p1 merged into p2. p3 stayed apart by name despite the same spot, and p4 by distance, so
        // three rows remain, newest first.
        assertEquals(listOf("p4", "p3", "p2"), read())
        (5..8).forEach { record("k$it", "p$it", "Stop $it", 25.0 + it) }
        assertEquals(listOf("p8", "p7", "p6", "p5", "p4", "p3"), read())
        // k3 was used before, so this repeat is expected to change nothing, even though p3 is no
        // longer newest.
        record("k3", "p3", "Pharmacy", 24.7138)
        assertEquals(listOf("p8", "p7", "p6", "p5", "p4", "p3"), read())
    }

    private companion object {
        const val CHANNEL = "liveev/recent_destinations"
    }
}
