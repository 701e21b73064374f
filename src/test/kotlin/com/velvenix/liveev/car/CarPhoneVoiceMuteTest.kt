package com.velvenix.liveev.car

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C8: the car's voice toggle, written to the phone's setting through the bridge. */
@RunWith(RobolectricTestRunner::class)
class CarPhoneVoiceMuteTest {
    @Test
    fun theCarChoiceWaitsForTheBridgeAndAFailedWriteReverts() {
        var phone: Boolean? = false
        val writes = mutableListOf<Pair<Boolean, (Boolean) -> Unit>>()
        val mute = CarPhoneVoiceMute(null) { phone }
        mute.writer = { value, done -> writes += value to done }
        // The voice gate sets the switch through its CarVoiceMuteSource.
        val source: CarVoiceMuteSource = mute
        source.muted = true
        assertTrue(source.muted)
        assertEquals("car", source.source)
        assertTrue(writes.isEmpty())
        mute.onBridgeReady(true)
        assertEquals(listOf(true), writes.map { it.first })
        // A second choice waits for the write in flight.
        source.muted = false
        phone = true
        writes[0].second(true)
        assertEquals(listOf(true, false), writes.map { it.first })
        writes[1].second(false)
        // The failed write falls back to the phone's value.
        assertTrue(source.muted)
        assertEquals("phone", source.source)
    }
}
