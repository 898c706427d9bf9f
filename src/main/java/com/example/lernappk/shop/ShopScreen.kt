/*
 * Renders the XP shop screen: it loads a ShopState through ShopRepository, shows the coin balance
 * and level, and lists the catalog items of the chosen category, narrowed by rarity and
 * affordability and then sorted. All UI state lives in remembered MutableState holders that are
 * passed to small getter and setter helpers, and reading or writing them drives recomposition.
 * Tapping a card's price opens a Steckbrief dialog whose Kaufen button runs buyItem, and an owned
 * item's button runs toggleEquip. Both set the busy item id, call the repository, then clear the
 * id and call reloadShop. Each new ShopState re-reports the owned count to the quests, and a toast
 * message clears itself after 1.9 s.
 */
package com.example.lernappk.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.example.lernappk.event.EventManager
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.ui.theme.errorRed
import kotlinx.coroutines.delay

// ─── Helpers ───────────────────────────────────────────────────────────────────

private fun hex(s: String?): Color = try {
    // A null input falls back to the default hex string, and any string parseColor rejects falls
    // back to the same colour as a constant, so a bad catalog colour never throws during
    // composition.
    Color(android.graphics.Color.parseColor(s ?: "#16d6b8"))
} catch (e: Exception) { Color(0xFF16D6B8) }

/**
 * Groups digits with the default locale's separators, then swaps commas for a typographic
 * apostrophe; under a comma-grouping locale 1234567 becomes "1’234’567".
 */
private fun nf(n: Long): String = String.format("%,d", n).replace(',', '’')

// Unknown sort keys keep the original order.
private fun sortShopItems(items: List<ShopItem>, sortBy: String): List<ShopItem> = when (sortBy) {
    "preisAuf" -> items.sortedBy { it.price }
    "preisAb"  -> items.sortedByDescending { it.price }
    "neu"      -> items.sortedByDescending { it.since }
    "raritaet" -> items.sortedByDescending { ShopCatalog.RARITY_ORDER.indexOf(it.rarity) }
    else       -> items
}

/**
 * Toggle chip used in the filter bar. It shows a coloured dot when `dot` is given, and otherwise
 * prefixes "✓ " while on, so rarity pills show their colour and the affordability pill shows the
 * check mark.
 */
@Composable
private fun FilterPill(label: String, on: Boolean, accent: Color, dot: Color? = null, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF0E1622))
            .border(1.dp, if (on) accent else Color.White.copy(alpha = 0.12f), RoundedCornerShape(9.dp))
            .clickable { onClick() }
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot takes the place of the check mark, so the two never show together.
        if (dot != null) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(6.dp))
        }
        Text(
            (if (on && dot == null) "✓ " else "") + label,
            color = if (on) accent else Color(0xFF8AA0B4),
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Small rounded label drawn over a card corner; the caller passes the alignment and padding in
 * `modifier`.
 */
@Composable
private fun ShopBadge(text: String, bg: Color, fg: Color, modifier: Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        Text(text, color = fg, fontSize = 9.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Entry composable of the shop. It owns every piece of screen state and hands it to the helpers
 * below, so no state outlives the composition except what the repositories return.
 */
@Composable
fun ShopScreen(navController: NavHostController) {
    // Remembered so recomposition reuses one repository; pending callbacks then write into the
    // same state holders.
    val repository = remember { ShopRepository() }
    val questRepository = remember { QuestRepository() }
    // Stays null until the first load finishes, and the screen shows a spinner meanwhile.
    val shop = remember { mutableStateOf<ShopState?>(null) }
    // Aktuelle Auswahl in der Kategorienleiste — "alles" oder ein Katalog-Key.
    val selectedCategory = remember { mutableStateOf("alles") }
    // Holds the id of the item whose purchase or equip is under way ("" = none). The callbacks
    // clear it, and the card with this id shows its busy state meanwhile.
    val selectedId = remember { mutableStateOf("") }
    // kurzlebige Meldung, wird nach 1,9 s wieder geleert
    val toast = remember { mutableStateOf("") }
    // Steckbrief mit Kauf-Bestätigung beim Antippen des Preises (null = zu).
    val detailItem = remember { mutableStateOf<ShopItem?>(null) }
    // Mehrfachauswahl an gedrueckten Seltenheitsstufen; ein leeres Set = kein
    // Seltenheitsfilter aktiv.
    val rarityFilter = remember { mutableStateOf(setOf<String>()) }
    // Nur Artikel anzeigen, die sich das aktuelle XP-Guthaben leisten kann.
    var onlyAffordable by remember { mutableStateOf(false) }
    // "standard" matches no case in sortShopItems, so it keeps the catalog order.
    val sortKey = remember { mutableStateOf("standard") }
    // Read through sortOpenOf as the DropdownMenu's expanded flag.
    val sortMenuOpen = remember { mutableStateOf(false) }

    // Initial load. Later loads follow a purchase or an equip.
    LaunchedEffect(Unit) { reloadShop(repository, shop) }
    // Anzahl besessener Shop-Artikel an die Quests melden
    LaunchedEffect(shopStateOf(shop)) {
        shopStateOf(shop)?.let { snap ->
            val owned = snap.owned.size
            // Nothing is reported while the player owns no shop items.
            if (owned > 0) questRepository.reportBest("shopOwned", owned)
        }
    }
    // Keyed on the message text, so a different message restarts the effect and gets its own full
    // 1.9 s. Setting the same text again does not restart the timer.
    LaunchedEffect(messageOf(toast)) {
        if (messageOf(toast).isNotEmpty()) { delay(1900); setMessage(toast, "") }
    }

    // Screen palette; the card, accent and sub-text colours are passed down to the cards, the
    // pills and the dialog.
    val bg = Color(0xFF0B1118)
    val card = Color(0xFF121B27)
    val accent = Color(0xFF16D6B8)
    val textSub = Color(0xFF8AA0B4)

    // The outer Box lets the toast and the dialog sit over the scrolling column instead of
    // scrolling with it.
    Box(Modifier.fillMaxSize().background(bg)) {
        // The whole page, including the item grid built from plain Rows, scrolls as one column, so
        // every listed card is composed at once.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Spacer(Modifier.height(18.dp))
            // Pops one entry off the navigation back stack.
            TextButton(onClick = { navigateBack(navController) }, contentPadding = PaddingValues(0.dp)) {
                Text(
                    "← Zurück",
                    color = textSub,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Text("XP-Shop", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "Sammle XP beim Lernen — gib sie für Kunst, Rahmen & Titel aus. Kein echtes Geld.",
                color = textSub, fontSize = 13.sp
            )

            // Copied into a local val so the null check smart-casts.
            val snapshot = shopStateOf(shop)
            // The balance card, the filters and the item list are built only once a ShopState
            // exists.
            if (snapshot == null) {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = accent)
                }
            } else {
            // Guthaben-Karte
            Row(
                Modifier.fillMaxWidth().padding(top = 14.dp)
                    .background(Brush.linearGradient(listOf(Color(0xFF13201C), Color(0xFF0E2B27))), RoundedCornerShape(16.dp))
                    .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Round coin icon labelled XP in front of the balance.
                Box(
                    Modifier.size(34.dp).clip(CircleShape).background(Color(0xFFF3C969)),
                    contentAlignment = Alignment.Center
                ) { Text("XP", color = Color(0xFF6B4E09), fontSize = 12.sp, fontWeight = FontWeight.Black) }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("DEIN GUTHABEN", color = textSub, fontSize = 10.sp)
                    Text(
                        "${nf(snapshot.coins)} XP-Münzen", color = Color.White, fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                // The weighted spacer pushes the level column to the right edge.
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    Text("Level", color = textSub, fontSize = 10.sp)
                    Text(
                        snapshot.level.toString(), color = accent, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Text(
                "Münzen sammelst du 1:1 mit jedem XP — dein Level bleibt beim Kaufen unverändert.",
                color = textSub, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp)
            )

            // Kategorienleiste
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 10.dp)
            ) {
                (listOf("alles" to "Alles") + ShopCatalog.CATS.map { it.key to it.label }).forEach { (key, label) ->
                    val active = categoryOf(selectedCategory) == key
                    // The active chip is filled with the accent and has no border width; inactive
                    // chips are transparent with a faint outline.
                    Box(
                        Modifier.padding(end = 8.dp)
                            .clip(RoundedCornerShape(30.dp))
                            .background(if (active) accent else Color.Transparent)
                            .border(if (active) 0.dp else 1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(30.dp))
                            .clickable { setCategory(selectedCategory, key) }
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        Text(
                            label,
                            color = if (active) Color(0xFF04221D) else textSub,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Filterleiste — nur leistbar + Seltenheit-Kapseln
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Flips a plain local boolean. The item filter below compares the balance with the
                // effective price, the same test the cards use.
                FilterPill(
                    "nur leistbar", onlyAffordable, accent,
                    onClick = { onlyAffordable = !onlyAffordable }
                )
                Spacer(Modifier.width(7.dp))
                // Pills follow RARITY_ORDER. The label falls back to the raw key when RARITY has
                // no entry, and the colour then falls back to hex's default.
                ShopCatalog.RARITY_ORDER.forEach { r ->
                    val meta = ShopCatalog.RARITY[r]
                    val color = hex(meta?.second)
                    // Several rarities can be on at once, and an item passes if its rarity is in
                    // the set.
                    val active = r in filtersOf(rarityFilter)
                    FilterPill(
                        meta?.first ?: r, active, color, color,
                        onClick = { toggleFilter(rarityFilter, r) }
                    )
                    Spacer(Modifier.width(7.dp))
                }
            }

            // Sortierung
            Row(
                Modifier.fillMaxWidth().padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The outer Box anchors the DropdownMenu to the sort button.
                Box {
                    // Only opens the menu; choosing an entry or dismissing closes it.
                    Box(
                        Modifier.clip(RoundedCornerShape(9.dp))
                            .background(Color(0xFF0E1622))
                            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(9.dp))
                            .clickable { openSortMenu(sortMenuOpen) }
                            .padding(horizontal = 10.dp, vertical = 7.dp)
                    ) {
                        // "standard" shows the generic "Sortieren …" label, as does any unknown key.
                        Text(
                            SORT_OPTIONS.firstOrNull { it.first == sortKey.value }?.second ?: "Sortieren …",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Each entry stores its key and closes the menu. The keys must match the cases
                    // handled by sortShopItems.
                    DropdownMenu(expanded = sortOpenOf(sortMenuOpen), onDismissRequest = { closeSortMenu(sortMenuOpen) }) {
                        // Runs in the DropdownMenu's ColumnScope, which is why SortMenuItems is
                        // declared as a ColumnScope extension.
                        SortMenuItems(sortKey, sortMenuOpen)
                    }
                }
            }

            // Gefilterte + nach aktueller Kategorie aufbereitete Artikel pro Kategorie
            val cats = ShopCatalog.CATS.filter { categoryOf(selectedCategory) == "alles" || it.key == categoryOf(selectedCategory) }
            // Only live, non-exclusive, non-retired items of each category are shown, then narrowed
            // by rarity, affordability and sort order.
            cats.forEach { catMeta ->
                val catItems = ShopCatalog.ITEMS
                    .filter { it.cat == catMeta.key && ShopCatalog.isLive(it) && !it.exclusive && !it.retired }
                    .filter { filtersOf(rarityFilter).isEmpty() || it.rarity in filtersOf(rarityFilter) }
                    .filter { !onlyAffordable || snapshot.coins >= EventManager.effectivePrice(it.price) }
                    .let { sortShopItems(it, sortKey.value) }
                // Categories left empty by the filters are skipped, so no header appears without
                // items.
                if (catItems.isEmpty()) return@forEach
                Row(
                    Modifier.padding(top = 16.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // Header with the category icon and label; the optional note follows in the
                    // smaller sub-text style.
                    Text("${catMeta.icon} ${catMeta.label}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                    // An empty note adds no text at all.
                    if (catMeta.note.isNotEmpty()) Text(" ${catMeta.note}", color = textSub, fontSize = 11.sp)
                }
                // Lays items out two per row; five items give rows of 2, 2 and 1.
                catItems.chunked(2).forEach { rowItems ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Each card gets half the row through weight(1f), and its busy flag is
                        // true only for the item whose id sits in selectedId.
                        rowItems.forEach { item ->
                            Box(Modifier.weight(1f)) {
                                ShopItemCard(
                                    item,
                                    snapshot,
                                    selectedIdOf(selectedId) == item.id,
                                    card,
                                    accent,
                                    textSub,
                                    // The price opens the Steckbrief, whose Kaufen buys; an owned
                                    // item's button equips it or takes it off.
                                    { selectItem(item, detailItem) },
                                    { toggleEquip(item, snapshot, repository, selectedId, shop, questRepository) }
                                )
                            }
                        }
                        // A lone last item keeps half width, because this spacer takes the other
                        // half.
                        if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
                // Extra space at the bottom so the last row is not hidden behind the toast.
                Spacer(Modifier.height(30.dp))
            }
        }

        // The toast is shown while the message is non-empty; the effect above clears it again.
        if (messageOf(toast).isNotEmpty()) {
            Box(
                Modifier.align(Alignment.BottomCenter)
                    .padding(bottom = 26.dp)
                    .clip(RoundedCornerShape(30.dp))
                    .background(Color(0xFF0E2B27))
                    .border(1.dp, accent, RoundedCornerShape(30.dp))
                    .padding(horizontal = 18.dp, vertical = 10.dp)
            ) { Text(messageOf(toast), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        }

        // Steckbrief bei Antippen einer Karte
        selectedItemOf(detailItem)?.let { item ->
            val displayPrice = EventManager.effectivePrice(item.price)
            // The dialog checks affordability against the live state at each recomposition and
            // counts a missing state as 0 coins.
            val canAfford = (shopStateOf(shop)?.coins ?: 0L) >= displayPrice
            // Shown while detailItem is set. Dismissing, Abbrechen and Kaufen all clear it, which
            // closes the dialog.
            AlertDialog(
                onDismissRequest = { clearSelectedItem(detailItem) },
                confirmButton = {
                    BuyButton(item, repository, questRepository, canAfford, detailItem, selectedId, toast, shop, accent)
                },
                dismissButton = { CancelButton(detailItem, textSub) },
                title = { Text("Steckbrief") },
                text = {
                    Column {
                        // Rarity label, falling back to the raw rarity key when RARITY has no
                        // entry.
                        Text(ShopCatalog.RARITY[item.rarity]?.first ?: item.rarity, color = Color.White)
                        // The effective price is passed as the `coins` argument; the player's
                        // balance is read from `shop` inside ItemDetails.
                        ItemDetails(item, displayPrice, accent, canAfford, shop)
                    }
                },
                containerColor = card
            )
        }
    }
}

// Sort keys paired with their menu labels.
private val SORT_OPTIONS = listOf(
    "standard" to "Sortieren …",
    "preisAuf" to "Preis ↑",
    "preisAb" to "Preis ↓",
    "neu" to "Neu zuerst",
    "raritaet" to "Rarität",
)

/**
 * Thin accessors over MutableState. Reading `.value` inside a composable subscribes it to the
 * holder, and each setter assignment schedules recomposition of those readers.
 */
private fun shopStateOf(state: MutableState<ShopState?>): ShopState? = state.value

private fun setShopState(state: MutableState<ShopState?>, value: ShopState) {
    state.value = value
}

private fun queryOf(state: MutableState<String>): String = state.value

private fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun selectedIdOf(state: MutableState<String>): String = state.value

private fun setSelectedId(state: MutableState<String>, id: String) {
    state.value = id
}

private fun messageOf(state: MutableState<String>): String = state.value

private fun setMessage(state: MutableState<String>, text: String) {
    state.value = text
}

private fun selectedItemOf(state: MutableState<ShopItem?>): ShopItem? = state.value

private fun setSelectedItem(state: MutableState<ShopItem?>, item: ShopItem?) {
    state.value = item
}

private fun filtersOf(state: MutableState<Set<String>>): Set<String> = state.value

private fun setFilters(state: MutableState<Set<String>>, filters: Set<String>) {
    state.value = filters
}

private fun filterOpenOf(state: MutableState<Boolean>): Boolean = state.value

private fun setFilterOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun categoryOf(state: MutableState<String>): String = state.value

private fun setCategory(state: MutableState<String>, category: String) {
    state.value = category
}

private fun sortOpenOf(state: MutableState<Boolean>): Boolean = state.value

private fun setSortOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Asks the repository to load and replaces the whole ShopState in its callback. The new value
 * re-keys the owned-count effect in ShopScreen.
 */
internal fun reloadShop(repository: ShopRepository, state: MutableState<ShopState?>) {
    repository.load { setShopState(state, it) }
}

/**
 * Marks the item busy, asks the repository to buy it, and turns the result code into a toast. For
 * example, "level" on an item with minLevel 5 shows "Erst ab Level 5.", and unknown codes show the
 * generic error.
 */
private fun buyItem(
    shopRepository: ShopRepository,
    selectedId: MutableState<String>,
    questRepository: QuestRepository,
    message: MutableState<String>,
    shopState: MutableState<ShopState?>,
    item: ShopItem,
) {
    // Set before the call, so the card shows "…" until onResult clears it.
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
                // The purchase stat is bumped only on "ok", never for an item that was already
                // owned.
                questRepository.bumpStat("shopBought")
            }
            if (result == "ok" || result == "owned") {
                // "owned" also reloads, so a card that still offered the item for sale switches to
                // its owned state. Other failures keep the current state.
                reloadShop(shopRepository, shopState)
            }
        },
    )
}
/**
 * Leaves the shop by popping the current destination.
 */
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

/**
 * Builds a new Set instead of changing the current one, so the state holder sees a different value
 * and recomposes. Toggling a key that is present removes it, and removing the last key turns the
 * rarity filter off.
 */
private fun toggleFilter(filters: MutableState<Set<String>>, value: String) {
    val next = filtersOf(filters).toMutableSet()
    if (value in next) next.remove(value) else next.add(value)
    setFilters(filters, next)
}

/**
 * Sets the DropdownMenu's expanded flag to true.
 */
private fun openSortMenu(sortOpen: MutableState<Boolean>) {
    setSortOpen(sortOpen, true)
}

/**
 * Used as onDismissRequest, so tapping outside the menu closes it without changing the sort key.
 */
private fun closeSortMenu(sortOpen: MutableState<Boolean>) {
    setSortOpen(sortOpen, false)
}

/**
 * One menu entry per SORT_OPTIONS pair, in list order. Choosing "standard" brings back catalog
 * order and the generic button label.
 */
@Composable
private fun ColumnScope.SortMenuItems(sortKey: MutableState<String>, sortOpen: MutableState<Boolean>) {
    // Picking an option stores its sort key and closes the menu.
    SORT_OPTIONS.forEach { (sort, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                sortKey.value = sort
                setSortOpen(sortOpen, false)
            },
        )
    }
}

/**
 * Storing a non-null item opens the Steckbrief dialog in ShopScreen.
 */
private fun selectItem(item: ShopItem, selectedCosmetic: MutableState<ShopItem?>) {
    setSelectedItem(selectedCosmetic, item)
}

/**
 * Equips or takes off an owned item. The equipped map holds one item id per category, so an item
 * whose id is already stored for its category is unequipped, and any other item is equipped in its
 * category.
 */
internal fun toggleEquip(
    item: ShopItem,
    shopState: ShopState,
    shopRepository: ShopRepository,
    selectedId: MutableState<String>,
    shopStateHolder: MutableState<ShopState?>,
    questRepository: QuestRepository,
) {
    // The busy id stays set until the repository calls back, and the card shows "…" meanwhile.
    setSelectedId(selectedId, item.id)
    // Shared by both paths: it clears the busy id and reloads, so the AKTIV badge and the button
    // label follow the stored state.
    val finishEquip = {
        setSelectedId(selectedId, "")
        reloadShop(shopRepository, shopStateHolder)
    }
    // Unequipping clears the whole category slot and bumps no quest stat.
    if (shopState.equipped[item.cat] == item.id) {
        shopRepository.unequip(item.cat) { finishEquip() }
    } else {
        // Only rahmen, aura and titel items bump a stat after equipping; any other category just
        // finishes.
        shopRepository.equip(
            item = item,
            onDone = {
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

/**
 * Clearing the pending item closes the Steckbrief dialog.
 */
private fun clearSelectedItem(selectedCosmetic: MutableState<ShopItem?>) {
    setSelectedItem(selectedCosmetic, null)
}

// Item detail column and the buy and cancel buttons of the shop's purchase dialog.

@Composable
internal fun ItemDetails(
    item: ShopItem,
    coins: Int,
    color: Color,
    canAfford: Boolean,
    state: MutableState<ShopState?>,
) {
    // `coins` is the price shown in the dialog, and the warning line reads the player's balance
    // from `state`, shown as 0 before the first load.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = item.name, color = Color.White.copy(alpha = 0.85f))
        Spacer(Modifier.height(6.dp))
        Text(text = "${nf(coins.toLong())} XP-Münzen", color = color, fontWeight = FontWeight.Bold)
        // The shortfall line appears only when the dialog judged the item unaffordable.
        if (!canAfford) {
            Spacer(Modifier.height(6.dp))
            Text(text = "Zu wenig XP-Münzen (${nf(shopStateOf(state)?.coins ?: 0L)} vorhanden).", color = errorRed, fontSize = 13.sp)
        }
    }
}

/**
 * Disabled whenever `enabled` is false, so an unaffordable item cannot be bought from the dialog.
 */
@Composable
internal fun BuyButton(item: ShopItem, shopRepository: ShopRepository, questRepository: QuestRepository, enabled: Boolean, state: MutableState<ShopItem?>, selectedId: MutableState<String>, message: MutableState<String>, shopState: MutableState<ShopState?>, color: Color,) {
    // The pending item is cleared before buyItem runs, so the dialog closes whatever the purchase
    // outcome; results reach the user only through the busy id and the message.
    TextButton(
        onClick = {
            setSelectedItem(state, null)
            buyItem(shopRepository, selectedId, questRepository, message, shopState, item)
        },
        enabled = enabled,
    ) {
        Text(text = "Kaufen", color = color, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun CancelButton(state: MutableState<ShopItem?>, color: Color) {
    TextButton(onClick = { setSelectedItem(state, null) }) { Text(text = "Abbrechen", color = color) }
}

// Draws the art panel of a shop item; the visual is picked by the item's category.
@Composable
internal fun ItemArt(item: ShopItem) {
    // Category keys select the visual. Items of unlisted categories fall to the else branch, which
    // shows the item name in quotation marks.
    when (item.cat) {
        "banner" -> Box(
            modifier = Modifier
                .size(58.dp, 84.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(hex(item.color)),
            contentAlignment = Alignment.Center,
        ) {
            // A banner with an image shows the image cropped over its colour background; without
            // one it falls back to the emblem text, and with neither it shows the plain colour.
            if (!item.img.isNullOrBlank()) {
                AsyncImage(
                    model = ShopCatalog.artUrl(item.img),
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (!item.emblem.isNullOrBlank()) {
                // The isNullOrBlank check just above ensures that emblem is non-null here.
                Text(item.emblem!!, fontSize = 26.sp)
            }
        }
        "rahmen" -> Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0E1722))
                .border(3.dp, hex(item.color), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("", fontSize = 30.sp) }
        "aura" -> {
            Box(
                Modifier.fillMaxWidth().height(62.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.linearGradient(
                            colors = item.colors.map { hex(it) },
                        )
                    ),
            )
        }
        "kunst" -> AsyncImage(
            model = ShopCatalog.artUrl(item.img ?: ""),
            contentDescription = item.name,
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF0A0F1C)),
            contentScale = ContentScale.Crop,
        )
        "pokal" -> {
            // Pokal-Bild mit Rarity-farbigem Schimmer dahinter
            val glow = hex(ShopCatalog.RARITY[item.rarity]?.second ?: "#f3c969")
            // The outer box is larger than the image so the glow circle fits behind it.
            Box(modifier = Modifier.size(78.dp), contentAlignment = Alignment.Center) {
                // Drawn first, so the trophy image below paints on top; a missing rarity colour
                // uses the fallback hex string.
                Box(
                    Modifier
                        .size(64.dp)
                        .align(Alignment.TopCenter)
                        .clip(CircleShape)
                        .background(glow.copy(alpha = 0.14f)),
                )
                // The image path comes from ShopCatalog.pokalImg and is turned into a URL by
                // ShopCatalog.artUrl, and Fit keeps the whole image visible.
                AsyncImage(
                    model = ShopCatalog.artUrl(ShopCatalog.pokalImg(item)),
                    contentDescription = item.name,
                    modifier = Modifier.size(72.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        else -> Box(
            modifier = Modifier.fillMaxWidth().height(46.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF172331)),
            contentAlignment = Alignment.Center,
        ) {
            // The name is drawn in the item's own colour, or in hex's default when that colour is
            // missing.
            Text(
                "„${item.name}\"",
                color = hex(item.color),
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

// Action button of a shop tile: busy, owned (equip), locked by level, or purchasable.
@Composable
internal fun ShopButton(
    item: ShopItem, price: Int, owned: Boolean, isOn: Boolean, locked: Boolean,
    canAfford: Boolean, busy: Boolean, teal: Color, dim: Color,
    onBuy: () -> Unit, onEquip: () -> Unit,
) {
    // Shared shape, so clip, border and background all use the same corners.
    val tileShape = RoundedCornerShape(11.dp)
    val modifier = Modifier
        .fillMaxWidth()
        .clip(tileShape)
    // Branch order decides the look. A busy item shows "…" first, and an owned item shows equip
    // controls even if the player's level is below minLevel; only unowned items can show the level
    // lock or the price.
    when {
        busy -> Box(
            modifier.background(Color(0xFF172331)).padding(vertical = 9.dp),
            contentAlignment = Alignment.Center
        ) { Text("…", color = dim) }

        // An equipped item shows an outlined "Ausgerüstet ✓" and an owned but unequipped one a
        // filled "Anlegen"; both call onEquip.
        owned -> {
            Box(
                modifier
                    .then(
                        if (isOn) Modifier.border(1.dp, teal, tileShape)
                        else Modifier.background(teal)
                    )
                    .clickable(onClick = onEquip)
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    if (isOn) "Ausgerüstet ✓" else "Anlegen",
                    color = if (isOn) teal else Color(0xFF04221D), fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }

        // Not clickable, so a locked item can only be viewed; the label names the level required.
        locked -> Box(
            modifier
                .background(Color(0xFF172331))
                .border(1.dp, Color.White.copy(alpha = 0.12f), tileShape)
                .padding(vertical = 9.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("Level ${item.minLevel}", color = dim, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }

        else -> Box(
            modifier
                .then(
                    if (canAfford) Modifier.background(Brush.linearGradient(listOf(Color(0xFF16D6B8), Color(0xFF0C9488))))
                    else Modifier
                        .background(Color(0xFF172331))
                        .border(1.dp, Color.White.copy(alpha = 0.12f), tileShape)
                )
                .clickable(enabled = canAfford, onClick = onBuy)
                .padding(vertical = 9.dp),
            contentAlignment = Alignment.Center
        ) {
            // When the price is reduced, the original price is shown struck through before it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(13.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFF3C969))
                )
                Spacer(Modifier.width(4.dp))
                // A lower effective price shows the catalog price struck through first; price 80
                // against item.price 100 shows "100" struck, then "80".
                if (price < item.price) {
                    Text(
                        nf(item.price.toLong()),
                        color = (if (canAfford) Color(0xFF04221D) else dim).copy(alpha = 0.6f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textDecoration = TextDecoration.LineThrough
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    nf(price.toLong()), color = if (canAfford) Color(0xFF04221D) else dim,
                    fontSize = 13.sp, fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}

/**
 * Card of one shop item. It works out owned, equipped, locked and affordable from the ShopState,
 * draws a rarity stripe, the art, a rarity label and the name, then hands these flags to
 * ShopButton and overlays the status badges.
 */
@Composable
private fun ShopItemCard(
    item: ShopItem,
    state: ShopState,
    busy: Boolean,
    surf: Color,
    teal: Color,
    dim: Color,
    onBuy: () -> Unit,
    onEquip: () -> Unit,
) {
    val owned = item.id in state.owned
    val eq = state.equipped[item.cat] == item.id
    // A minLevel of 0 never locks; minLevel 5 with level 3 locks, and level 5 does not.
    val locked = item.minLevel > 0 && state.level < item.minLevel
    val effPrice = EventManager.effectivePrice(item.price)
    // Uses the same effective price as the list filter and the dialog, so the three agree.
    val canAfford = state.coins >= effPrice
    // An unknown rarity gets an empty label and a fixed fallback colour instead of failing.
    val r = ShopCatalog.RARITY[item.rarity] ?: Pair("", "#3b82f6")
    val rc = hex(r.second)

    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(surf)
            .border(
                1.dp,
                if (eq) teal else Color.White.copy(alpha = 0.09f),
                RoundedCornerShape(18.dp)
            )
    ) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Thin stripe in the rarity colour along the top edge of the card.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(rc)
            )
            Column(
                Modifier.padding(13.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The minimum height keeps cards with small art at a shared height for the art
                // slot.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 78.dp),
                    contentAlignment = Alignment.Center
                ) { ItemArt(item) }
                Spacer(Modifier.height(8.dp))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(rc.copy(alpha = 0.18f))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text(
                        r.first.uppercase(),
                        color = rc,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    item.name,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                ShopButton(
                    item,
                    effPrice,
                    owned,
                    eq,
                    locked,
                    canAfford,
                    busy,
                    teal,
                    dim,
                    onBuy,
                    onEquip
                )
            }
        }
        // The NEU badge is hidden once the item is owned.
        if (ShopCatalog.isNew(item) && !owned)
            ShopBadge("NEU", teal, Color(0xFF04221D), Modifier.align(Alignment.TopStart).padding(10.dp))
        // The top-end slot shows AKTIV for the equipped item, BESITZT for other owned items, and
        // nothing otherwise.
        if (eq) ShopBadge("AKTIV", teal, Color(0xFF04221D), Modifier.align(Alignment.TopEnd).padding(10.dp))
        else if (owned) ShopBadge("BESITZT", Color(0xFF172331), dim, Modifier.align(Alignment.TopEnd).padding(10.dp))
    }
}
