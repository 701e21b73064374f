/*
 * Calls ShareHandoff directly. buildHandoffUri is given text with a URL, plain text and blank
 * text, and rewriteSendIntent is given a blank SEND.
 */
package com.velvenix.liveev

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareHandoffTest {

    @Test
    fun theFirstUrlIsSharedWithoutTrailingPunctuationElseTheTrimmedText() {
        // Only the first URL is taken: the ")." after it is cut, while its query is kept and
        // percent-encoded.
        assertEquals(
            "liveev://share?u=https%3A%2F%2Fa.example%2Fx%3Fy%3D1",
            ShareHandoff.buildHandoffUri("See (https://a.example/x?y=1). Or http://b.example"),
        )
        assertEquals("liveev://share?u=Cafe+Nero%2C+Olaya", ShareHandoff.buildHandoffUri("  Cafe Nero, Olaya \n"))
        // Text that is blank after trimming yields no link.
        assertNull(ShareHandoff.buildHandoffUri(" \n"))
        // A SEND without usable text reaches the app unchanged.
        val blank = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " ")
        ShareHandoff.rewriteSendIntent(blank)
        assertEquals(Intent.ACTION_SEND, blank.action)
        assertNull(blank.data)
    }
}
