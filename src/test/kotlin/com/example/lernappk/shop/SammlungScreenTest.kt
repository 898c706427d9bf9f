/*
 * Compose tests of the collection screen. They cover the trophy showcase (Vitrine) with its limit,
 * order and favourite, and the equipping of items into slots, including how the art background and
 * the banner exclude each other. Each test opens the screen for a fresh user with the given
 * fields, taps buttons by label, and reads the stored user document back after each tap.
 */
package com.example.lernappk.shop

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class SammlungScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * The helper resets the backend, signs in a new user with `fields`, and shows the screen
     * before any tap.
     */
    private fun open(fields: Map<String, Any>): String {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser(fields)
        compose.setContent { SammlungScreen(rememberNavController()) }
        compose.waitForIdle()
        return uid
    }

    /**
     * `index` picks among equal labels in composition order. Waiting afterwards lets the tap's
     * write settle before the next assertion.
     */
    private fun tap(label: String, index: Int = 0) {
        compose.onAllNodesWithText(label)[index].performClick()
        compose.waitForIdle()
    }

    @Test
    fun vitrineHoldsThreeInOrderWithTheFavouriteFirst() {
        // Four trophies are owned, one more than the showcase holds.
        val uid = open(mapOf("shopOwned" to listOf("pokal-champ", "pokal-gold", "pokal-star", "pokal-w2-01")))
        // Each tap hits the first remaining "In Vitrine" button. The fourth tap is refused with
        // the message, and the stored list keeps the first three in tap order.
        repeat(4) { tap("In Vitrine") }
        compose.onNodeWithText("Maximal 3 Plätze — nimm zuerst eines heraus.").assertExists()
        assertEquals(listOf("pokal-champ", "pokal-gold", "pokal-star"), TestBackend.user(uid).get("pokalShowcase"))
        // ★ on the third moves it to slot 1.
        tap("★", 1)
        // The favourite moves to the front, and the other two keep their relative order.
        assertEquals(listOf("pokal-star", "pokal-champ", "pokal-gold"), TestBackend.user(uid).get("pokalShowcase"))
        // The favourite is labelled with a leading ★.
        compose.onNodeWithText("★ ük-Stern").assertExists()
        // Removing slot 1 (pokal-champ) leaves the others in order.
        tap("Aus Vitrine", 0)
        assertEquals(listOf("pokal-star", "pokal-gold"), TestBackend.user(uid).get("pokalShowcase"))
    }

    @Test
    fun oneItemPerSlotAndArtBackgroundExcludesTheBanner() {
        val uid = open(mapOf(
            "shopOwned" to listOf("art-fox", "aura-ocean", "aura-prisma", "banner-owl"),
            "equipped" to mapOf("banner" to "banner-owl")))
        // Setting the art background clears the banner slot to "".
        tap("Als Hintergrund")
        var user = TestBackend.user(uid)
        assertEquals("art-fox", user.getString("bgArt"))
        assertEquals("", user.getString("equipped.banner"))

        // After the first aura is equipped, index 0 reaches the next "Anlegen", the other aura. It
        // replaces the first in the same slot, and both equips are counted.
        tap("Anlegen", 0)
        tap("Anlegen", 0)
        user = TestBackend.user(uid)
        assertEquals("aura-prisma", user.getString("equipped.aura"))
        assertEquals(2L, user.getLong("questStats.auraEquipped"))

        // Equipping the banner clears the art background; taking it off again empties the slot.
        tap("Anlegen", 1)
        assertEquals("", TestBackend.user(uid).getString("bgArt"))
        tap("Ablegen", 1)
        assertEquals("", TestBackend.user(uid).getString("equipped.banner"))
    }
}
