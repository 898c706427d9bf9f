/*
 * Renders YearScreen under Robolectric for a signed-in user whose private entitlements document
 * lists Lehrjahr keys, then taps years and records which ones reach onYearSelected. A year without
 * entitlement must ignore the tap and QV reports 0. An admin flag on the user document opens every
 * year even with an empty access list.
 */
package com.example.lernappk.course

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.lernappk.TestBackend
import com.example.lernappk.profession.SelectedProfession
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YearAccessTest {
    @get:Rule val compose = createComposeRule()

    private val chosen = mutableListOf<Int>()

    /**
     * Order matters: the backend is reset and the user and entitlements are written before
     * setContent, so they exist when the screen first composes; chosen collects every year the
     * screen passes on.
     */
    private fun showYears(fields: Map<String, Any?>, access: List<String>) {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser(fields)
        TestBackend.db.collection("users").document(uid).collection("private").document("entitlements")
            .set(mapOf("access" to access))
        SelectedProfession.profession = "Elektroinstallateur/in EFZ"
        compose.setContent { YearScreen(onYearSelected = { chosen += it }) }
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        // Years further down may lie outside the scrolling list's viewport, so the list is
        // scrolled to the label before it is clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    @Test
    fun onlyTheEntitledYearAndTheQvOpen() {
        showYears(emptyMap(), listOf(buildLehrjahrKey("Elektroinstallateur/in EFZ", 2)))
        tap("1. Lehrjahr")
        tap("3. Lehrjahr")
        tap("2. Lehrjahr")
        // Only year 2 reached the callback and was also stored in SelectedYear; the taps on years
        // 1 and 3 left no trace.
        assertEquals(2, SelectedYear.year)
        tap("QV")
        // QV is reported as year 0.
        assertEquals(listOf(2, 0), chosen)
    }

    @Test
    fun anAdminOpensEveryYearWithoutEntitlement() {
        showYears(mapOf("admin" to true), emptyList())
        tap("4. Lehrjahr")
        tap("1. Lehrjahr")
        assertEquals(listOf(4, 1), chosen)
    }
}
