/*
 * Pins the exact keys buildLehrjahrKey produces for three professions and years, including year 0,
 * so entitlement lists built from it keep matching.
 */
package com.example.lernappk.course

import org.junit.Assert.assertEquals
import org.junit.Test

class LehrjahrKeyTest {

    @Test
    fun keysFollowTheEntitlementRule() {
        assertEquals("elektroinstallateur_2", buildLehrjahrKey("Elektroinstallateur/in EFZ", 2))
        assertEquals("montage_elektriker_1", buildLehrjahrKey("Montage-Elektriker", 1))
        assertEquals("informatiker_in_efz_0", buildLehrjahrKey("Informatiker/in EFZ", 0))
    }
}
