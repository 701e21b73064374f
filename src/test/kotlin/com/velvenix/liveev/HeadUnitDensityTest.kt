/*
 * Checks that HeadUnitDensity.isHeadUnit is false under the default test configuration and true
 * once the car qualifier is applied.
 */
package com.velvenix.liveev

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HeadUnitDensityTest {

    /**
     * Read on each use, so each test gets the application built for its own configuration.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun phoneIsNotAHeadUnit() {
        assertFalse(HeadUnitDensity.isHeadUnit(context))
    }

    @Test
    @Config(qualifiers = "car")
    fun carQualifierMakesAHeadUnit() {
        assertTrue(HeadUnitDensity.isHeadUnit(context))
    }
}
