/*
 * Checks TripJson. Parsing keeps key order and number kinds, re-encoding reproduces the same text,
 * and every input outside strict JSON is refused as MalformedJson. Values that JSON can't express
 * fail on encoding with IllegalArgumentException.
 */
package com.velvenix.liveev.trip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripJsonTest {
    @Test
    fun aRoundTripKeepsKeyOrderAndNumberKinds() {
        // 9007199254740993 is 2^53 + 1, which a Double can't hold, so only a Long keeps it exact.
        val text = """{"z":1,"a":{"y":[true,null,-2.5e-7],"b":"\"é😀\n"},"m":9007199254740993}"""
        val parsed = TripJson.parse(text.toByteArray()) as Map<*, *>
        assertEquals(listOf("z", "a", "m"), parsed.keys.toList())
        assertEquals(9007199254740993L, parsed["m"])
        assertEquals(-2.5e-7, ((parsed["a"] as Map<*, *>)["y"] as List<*>)[2])
        @Suppress("UNCHECKED_CAST")
        assertEquals(text.replace("-2.5e-7", "-2.5E-7"), TripJson.encode(parsed as Map<String, Any?>))
    }

    @Test
    fun malformedInputIsRejected() {
        val malformed = listOf(
            "", "{", "[1,]", "{\"a\":1,}", "{'a':1}", "{\"a\":NaN}", "01", "1.", "\"\\ud800\"",
            "\"tab\there\"", "{\"a\":1} x", "tru", "{\"a\" 1}", "1e999",
        )
        for (text in malformed) {
            assertThrows(text, TripJson.MalformedJson::class.java) { TripJson.parse(text) }
        }
        // Byte input goes through the same check, so bytes that can't be parsed also throw
        // MalformedJson.
        assertThrows(TripJson.MalformedJson::class.java) { TripJson.parse(byteArrayOf(0x7B, 0xC3.toByte(), 0x7D)) }
        assertThrows(IllegalArgumentException::class.java) { TripJson.encode(mapOf("x" to Double.NaN)) }
        assertThrows(IllegalArgumentException::class.java) { TripJson.encode(mapOf("x" to Any())) }
    }
}
