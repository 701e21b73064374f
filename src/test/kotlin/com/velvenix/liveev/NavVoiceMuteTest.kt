/*
 * Steps NavVoiceMute through store, car and phone changes, with the stored value changed by hand.
 * It checks the effective state and every (muted, source) pair the listener heard, in order.
 */
package com.velvenix.liveev

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavVoiceMuteTest {

    @Test
    fun aChoiceOverridesTheStoreUntilTheStoreCatchesUpOrTheCarLetsGo() {
        var stored: Boolean? = null
        // The first lambda reads the store on demand; the second is left empty here.
        val mute = NavVoiceMute({ stored }, {})
        val heard = mutableListOf<Pair<Boolean, String>>()
        mute.addListener { muted, source -> heard += muted to source }
        // prime() reads the store but reports nothing, as the first heard pair shows.
        mute.prime()
        assertTrue(mute.muted) // nothing stored: silent

        stored = false
        mute.onStoreChanged()
        mute.setCarChoice(true)
        assertEquals(true, mute.carChoice)
        mute.clearCarChoice()
        mute.setPhoneChoice(true)
        assertNull(mute.carChoice)
        mute.releaseCar() // a phone choice stays
        stored = true
        mute.writeLanded(true, "phone") // landed: the store decides again, still muted
        assertNull(mute.choice)
        stored = false
        mute.onStoreChanged()
        // setCarChoice and clearCarChoice each report, the latter as car-reverted. releaseCar
        // reports nothing while a phone choice is held, and writeLanded reports nothing because
        // muted stays true.
        assertEquals(
            listOf(false to "store", true to "car", false to "car-reverted", true to "phone", false to "store"),
            heard,
        )
        // An unreadable store counts as unset.
        assertTrue(NavVoiceMute({ error("unreadable") }, {}).muted)
    }
}
