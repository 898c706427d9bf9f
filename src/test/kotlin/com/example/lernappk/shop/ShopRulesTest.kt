/*
 * Tests the shop rules. `ShopButton` shows one state, with the priority busy, then owned, then
 * level-locked, then price (enabled only if affordable). Buying through `ShopScreen` then equips
 * the item and updates the quest counters. `ShopRepository.buy` refuses by level, coins or
 * ownership, in that order of checks, and charges the event-discounted price. The event is cleared
 * after each test.
 */
package com.example.lernappk.shop

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import com.example.lernappk.event.TestEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopRulesTest {
    @get:Rule val compose = createComposeRule()

    @After
    fun noEvent() = TestEvent.clear()

    @Test
    fun buttonStateBusyBeforeOwnedBeforeLockedBeforeAffordable() {
        // Each test button gets its own price, so the test can tell which button shows its price.
        val item = ShopCatalog.byId("titel-legende")!!
        compose.setContent {
            Column {
                // item, price, owned, isOn, locked, canAfford, busy
                ShopButton(item, 100, true, false, true, true, true, Color.Cyan, Color.Gray, {}, {})
                // Owned and not busy shows "Anlegen", enabled.
                ShopButton(item, 200, true, false, true, true, false, Color.Cyan, Color.Gray, {}, {})
                // Locked and not owned shows the level requirement instead of the price of 300.
                ShopButton(item, 300, false, false, true, true, false, Color.Cyan, Color.Gray, {}, {})
                // Unlocked and affordable shows the price, enabled.
                ShopButton(item, 400, false, false, false, true, false, Color.Cyan, Color.Gray, {}, {})
                // Unaffordable shows the price, disabled.
                ShopButton(item, 500, false, false, false, false, false, Color.Cyan, Color.Gray, {}, {})
            }
        }
        compose.onNodeWithText("…").assertExists()
        compose.onNodeWithText("Anlegen").assertIsEnabled()
        compose.onNodeWithText("Level 40").assertExists()
        compose.onNodeWithText("400").assertIsEnabled()
        compose.onNodeWithText("500").assertIsNotEnabled()
        compose.onNodeWithText("100").assertDoesNotExist()
        compose.onNodeWithText("300").assertDoesNotExist()
    }

    @Test
    fun buyThroughTheScreenThenEquip() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser(mapOf("coins" to 600))
        compose.setContent { ShopScreen(rememberNavController()) }
        compose.waitForIdle()
        // Switches to the title category.
        compose.onNodeWithText("Titel").performClick()
        compose.waitForIdle()
        // The retired title is not for sale.
        compose.onNodeWithText("Trafo-Titan").assertDoesNotExist()
        // The 1350 price uses the ’ thousands separator and stays disabled with 600 coins.
        compose.onNodeWithText("1’350").performScrollTo().assertIsNotEnabled()
        // Tapping the 540 price opens a confirmation that is accepted with "Kaufen".
        compose.onNodeWithText("540").performScrollTo().performClick()
        compose.onNodeWithText("Kaufen").performClick()
        compose.waitForIdle()
        var user = TestBackend.user(uid)
        // 600 - 540, then the quest "buy1" pays 20 XP, which are coins too.
        assertEquals(80L, user.getLong("coins"))
        assertEquals(listOf("buy1"), user.get("questsDone"))
        assertEquals(listOf("titel-stromer"), user.get("shopOwned"))
        assertEquals(1L, user.getLong("questStats.shopBought"))

        // After the purchase, the same item's button becomes "Anlegen".
        compose.onNodeWithText("Anlegen").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Ausgerüstet ✓").assertExists()
        user = TestBackend.user(uid)
        assertEquals("titel-stromer", user.getString("equipped.titel"))
        assertEquals(1L, user.getLong("questStats.titleEquipped"))
    }

    @Test
    fun callableRefusesLevelCoinsAndOwnedAndBooksTheEventPrice() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser(mapOf("coins" to 1000, "shopOwned" to listOf("frame-fire")))
        // This event halves shop prices.
        TestEvent.set(-1.0, 1.0, mapOf("shopDiscount" to 0.5))
        val results = mutableListOf<String>()
        // The purchases run one by one, each settled before the next. frame-diamond is refused for
        // level, art-dragon for coins, frame-fire because it is already owned, and frame-neon
        // succeeds.
        listOf("frame-diamond", "art-dragon", "frame-fire", "frame-neon").forEach { id ->
            ShopRepository().buy(ShopCatalog.byId(id)!!) { results.add(it) }
            TestBackend.idle()
        }
        assertEquals(listOf("level", "coins", "owned", "ok"), results)
        val user = TestBackend.user(uid)
        // 1350 coins at half price
        assertEquals(1000L - 675L, user.getLong("coins"))
        // The new item is appended after the one already owned.
        assertEquals(listOf("frame-fire", "frame-neon"), user.get("shopOwned"))
    }
}
