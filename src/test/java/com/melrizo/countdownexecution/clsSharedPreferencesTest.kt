/*
 * Checks that clsSharedPreferences values written by one instance read back through a second
 * instance on the same application. It also checks that a key never written returns the default
 * the caller passes.
 */
package com.melrizo.countdownexecution

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class clsSharedPreferencesTest {

    @Test
    fun valuesReadBackAcrossInstancesAndMissingKeysGiveDefaults() {
        val clsWriter = clsSharedPreferences(RuntimeEnvironment.getApplication())
        clsWriter.fncWriteBoolean("b", true)
        clsWriter.fncWriteString("s", "text")
        clsWriter.fncWriteInt("i", 42)
        // 0.1 + 0.2 is not exactly 0.3, and the read below compares with zero tolerance, so the
        // stored double must keep every bit.
        clsWriter.fncWriteDouble("d", 0.1 + 0.2)

        val clsReader = clsSharedPreferences(RuntimeEnvironment.getApplication())
        assertEquals(true, clsReader.fncReadBoolean("b", false))
        assertEquals("text", clsReader.fncReadString("s", ""))
        assertEquals(42, clsReader.fncReadInt("i", 0))
        assertEquals(0.1 + 0.2, clsReader.fncReadDouble("d", 0.0), 0.0)

        // Each default differs from its type's zero value, so a passing read shows that the
        // default was returned.
        assertEquals(true, clsReader.fncReadBoolean("none", true))
        assertEquals("default", clsReader.fncReadString("none", "default"))
        assertEquals(7, clsReader.fncReadInt("none", 7))
        assertEquals(-2.5, clsReader.fncReadDouble("none", -2.5), 0.0)
    }

}
