/*
 * Runs CarSearchModel over a real CarTripClient whose transport records each query and keeps its
 * reply callback, so a test answers calls by index whenever it chooses. The model takes readiness
 * from the client, sends each query as a searchDestinations call, and parses the reply into rows
 * and an error code. Time moves only with the manual scheduler, which makes the debounce and
 * timeout checks exact.
 */
package com.velvenix.liveev.car

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C4: search as the car sends it, through the trip client and its wire parsing. */
@RunWith(RobolectricTestRunner::class)
class CarSearchModelTest {
    private val scheduler = ManualCarScheduler()
    private val replies = mutableListOf<(CarTripReply) -> Unit>()
    private val sentQueries = mutableListOf<Any?>()
    /**
     * onReady(true) makes the client ready from the start, and the model's readiness check reads
     * client.ready.
     */
    private val client = CarTripClient(
        scheduler,
        CarTripTransport { _, args, reply -> sentQueries += args["query"]; replies += reply; true },
        "scene-1",
    ).also { it.onReady(true) }
    private val model = CarSearchModel(scheduler, { client.ready }, { query, onAnswer ->
        client.call(CarTripMethod.SEARCH_DESTINATIONS, CarTripWire.searchArguments(query, null, "en")) { outcome ->
            onAnswer(CarTripWire.parseSearch(outcome.response), outcome.errorCode)
        }
    }, {})

    /**
     * Succeeds for scene-1, the scene the client was built with.
     */
    private fun answer(index: Int, body: Map<String, Any?>) =
        replies[index](CarTripReply.Success(mapOf("sceneSessionId" to "scene-1") + body))

    @Test
    fun typingIsDebouncedAndShortInputIsNeverSent() {
        model.onTextChanged("a")
        scheduler.advance(1_000)
        assertEquals(CarSearchState.TOO_SHORT, model.state)
        model.onTextChanged("ab")
        // The ab pause is cut off at 300 ms when abc arrives, which starts the 400 ms wait again:
        // nothing goes out at 399 ms, and the trimmed abc goes out at 400.
        scheduler.advance(300)
        model.onTextChanged("abc ")
        scheduler.advance(399)
        assertTrue(sentQueries.isEmpty())
        scheduler.advance(1)
        assertEquals(listOf<Any?>("abc"), sentQueries)
        // The row without a placeId is dropped, leaving one.
        answer(0, mapOf("ok" to true, "results" to listOf(
            mapOf("placeId" to "p1", "primary" to "Cafe", "lat" to 1.5, "lng" to 2.5),
            mapOf("primary" to "no place id"),
        )))
        assertEquals(CarSearchState.RESULTS, model.state)
        assertEquals(CarDestination("p1", "Cafe", 1.5, 2.5, null), model.rows.single().toDestination())
    }

    @Test
    fun aStaleAnswerIsDroppedAndAFailureCanBeRetried() {
        model.onSubmitted("ab")
        model.onTextChanged("abc")
        scheduler.advance(400)
        // The newer query waits for the answer in flight.
        assertEquals(listOf<Any?>("ab"), sentQueries)
        // Answering ab releases the waiting abc, and the ab results are dropped as stale, leaving
        // no rows.
        answer(0, mapOf("ok" to true, "results" to listOf(mapOf("placeId" to "p1", "primary" to "Cafe"))))
        assertEquals(listOf<Any?>("ab", "abc"), sentQueries)
        assertTrue(model.rows.isEmpty())
        answer(1, mapOf("ok" to false, "error" to mapOf("code" to "offline")))
        assertEquals(CarSearchState.FAILED, model.state)
        assertTrue(model.retry("abc"))
        // No answer: the same command is sent once more, then the search fails on timeout.
        scheduler.advance(2 * CarTripClient.timeoutMs(CarTripMethod.SEARCH_DESTINATIONS))
        // Four queries: ab, the released abc, the retry and its single resend.
        assertEquals(listOf<Any?>("ab", "abc", "abc", "abc"), sentQueries)
        assertEquals(CarSearchState.FAILED, model.state)
    }
}
