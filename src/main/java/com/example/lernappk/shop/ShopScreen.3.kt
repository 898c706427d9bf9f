package com.example.lernappk.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.quest.QuestRepository

// Sort keys paired with their menu labels.
private val SORT_OPTIONS = listOf(
    "standard" to "Sortieren …",
    "preisAuf" to "Preis ↑",
    "preisAb" to "Preis ↓",
    "neu" to "Neu zuerst",
    "raritaet" to "Rarität",
)

private fun shopStateOf(state: MutableState<ShopState>): ShopState = state.value

private fun queryOf(state: MutableState<String>): String = state.value

private fun selectedIdOf(state: MutableState<String>): String = state.value

private fun messageOf(state: MutableState<String>): String = state.value

private fun selectedItemOf(state: MutableState<ShopItem?>): ShopItem? = state.value

private fun filtersOf(state: MutableState<Set<String>>): Set<String> = state.value

private fun filterOpenOf(state: MutableState<Boolean>): Boolean = state.value

private fun setFilterOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun categoryOf(state: MutableState<String>): String = state.value

private fun sortOpenOf(state: MutableState<Boolean>): Boolean = state.value

private fun setSortOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun reloadShop(repository: ShopRepository, state: MutableState<ShopState>) {
    repository.load { setShopState(state, it) }
}

private fun buyItem(
    shopRepository: ShopRepository,
    selectedId: MutableState<String>,
    questRepository: QuestRepository,
    message: MutableState<String>,
    shopState: MutableState<ShopState>,
    item: ShopItem,
) {
    // Marks this item as busy until the callback runs. The callback clears it whatever the result.
    setSelectedId(selectedId, item.id)
    shopRepository.buy(
        item = item,
        onResult = { result ->
            setSelectedId(selectedId, "")
            setMessage(
                message,
                when (result) {
                    "ok" -> "✓ ${item.name} gekauft!"
                    "coins" -> "Zu wenig XP-Münzen."
                    "level" -> "Erst ab Level ${item.minLevel}."
                    "owned" -> "Schon im Besitz."
                    else -> "Fehler beim Kauf."
                },
            )
            if (result == "ok") {
                // The quest stat counts only new purchases. An "owned" result does not bump it.
                questRepository.bumpStat("shopBought")
            }
            if (result == "ok" || result == "owned") {
                // Only "ok" and "owned" reload the shop state. "coins", "level" and unknown
                // results keep the current state and just show a message.
                reloadShop(shopRepository, shopState)
            }
        },
    )
}
private fun navigateBack(navController: NavHostController) {
    navController.popBackStack()
}

@Composable
private fun RowScope.ProfileLabel(color: Color) {
    Text("← Profil", color = color, fontSize = 13.sp)
}

private fun onQueryChange(it: String, query: MutableState<String>) {
    setQuery(query, it)
}

private fun toggleFilterOpen(open: MutableState<Boolean>) {
    setFilterOpen(open, !filterOpenOf(open))
}

private fun toggleFilter(filters: MutableState<Set<String>>, value: String) {
    // Copies into a new set, so the state receives a different instance instead of a mutated one.
    val next = filtersOf(filters).toMutableSet()
    if (value in next) next.remove(value) else next.add(value)
    setFilters(filters, next)
}

private fun openSortMenu(sortOpen: MutableState<Boolean>) {
    setSortOpen(sortOpen, true)
}

private fun closeSortMenu(sortOpen: MutableState<Boolean>) {
    setSortOpen(sortOpen, false)
}

@Composable
private fun ColumnScope.SortMenuItems(category: MutableState<String>, sortOpen: MutableState<Boolean>) {
    // Picking an option stores its key through setCategory and closes the menu.
    SORT_OPTIONS.forEach { (sort, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                setCategory(category, sort)
                setSortOpen(sortOpen, false)
            },
        )
    }
}

private fun selectItem(item: ShopItem, selectedCosmetic: MutableState<ShopItem?>) {
    setSelectedItem(selectedCosmetic, item)
}

private fun toggleEquip(
    item: ShopItem,
    shopState: ShopState,
    shopRepository: ShopRepository,
    selectedId: MutableState<String>,
    shopStateHolder: MutableState<ShopState>,
    questRepository: QuestRepository,
) {
    setSelectedId(selectedId, item.id)
    // Both equip and unequip end here, so the busy marker is always cleared and the state
    // reloaded.
    val finishEquip = {
        setSelectedId(selectedId, "")
        reloadShop(shopRepository, shopStateHolder)
    }
    // Equipped items are keyed by category, so each category holds at most one. Clicking the item
    // already equipped in its category unequips it. The check reads the passed-in snapshot, not
    // the holder.
    if (shopState.equipped[item.cat] == item.id) {
        shopRepository.unequip(item.cat) { finishEquip() }
    } else {
        // The stat is bumped in the callback without looking at its result. Categories other than
        // the three listed bump nothing.
        shopRepository.equip(
            item = item,
            onResult = {
                when (item.cat) {
                    "rahmen" -> questRepository.bumpStat("frameEquipped")
                    "aura" -> questRepository.bumpStat("auraEquipped")
                    "titel" -> questRepository.bumpStat("titleEquipped")
                }
                finishEquip()
            },
        )
    }
}

private fun clearSelectedItem(selectedCosmetic: MutableState<ShopItem?>) {
    setSelectedItem(selectedCosmetic, null)
}
