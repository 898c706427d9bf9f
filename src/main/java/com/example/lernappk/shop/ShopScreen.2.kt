package com.example.lernappk.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.event.EventManager
import com.example.lernappk.quest.QuestRepository
import kotlinx.coroutines.delay

@Composable
fun ShopScreen(navController: NavHostController) {
    val repository = remember { ShopRepository() }
    val questRepository = remember { QuestRepository() }
    var shop by remember { mutableStateOf<ShopState?>(null) }
    // Aktuelle Auswahl in der Kategorienleiste — "alles" oder ein Katalog-Key.
    var selectedCategory by remember { mutableStateOf("alles") }
    // Holds the id of the most recently bought item, not search text. It is set only after a
    // successful purchase and compared with each card's id to mark that card.
    var searchDraft by remember { mutableStateOf("") }
    // kurzlebige Meldung, wird nach 1,9 s wieder geleert
    var toast by remember { mutableStateOf("") }
    // Steckbrief beim Antippen einer Karte (null = zu).
    var detailItem by remember { mutableStateOf<ShopItem?>(null) }
    // Mehrfachauswahl an gedrueckten Seltenheitsstufen; ein leeres Set = kein
    // Seltenheitsfilter aktiv.
    var rarityFilter by remember { mutableStateOf(setOf<String>()) }
    // Nur Artikel anzeigen, die sich das aktuelle XP-Guthaben leisten kann.
    var onlyAffordable by remember { mutableStateOf(false) }
    var sortKey by remember { mutableStateOf("standard") }
    var sortMenuOpen by remember { mutableStateOf(false) }

    // Liest den aktuellen Shop-Stand neu aus dem Repository.
    fun reload() {
        shop = repository.load()
    }

    // Initial load. Later loads happen only after a purchase.
    LaunchedEffect(Unit) { reload() }
    // Anzahl besessener Shop-Artikel an die Quests melden
    LaunchedEffect(shop) {
        shop?.let { snap ->
            val owned = snap.owned.size
            // Runs on every new shop value, including after each reload. A count of 0 is never
            // reported.
            if (owned > 0) questRepository.reportBest("shopOwned", owned)
        }
    }
    LaunchedEffect(toast) {
        // The effect is keyed on the text, so a new message restarts the 1.9 s timer. Setting the
        // same text again is no state change and does not extend it.
        if (toast.isNotEmpty()) { delay(1900); toast = "" }
    }

    val bg = Color(0xFF0B1118)
    val card = Color(0xFF121B27)
    val accent = Color(0xFF16D6B8)
    val textSub = Color(0xFF8AA0B4)

    Box(Modifier.fillMaxSize().background(bg)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Spacer(Modifier.height(18.dp))
            TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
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

            // Copied into a local val so the null check smart-casts. shop is a delegated var and
            // cannot be smart-cast.
            val snapshot = shop
            // shop stays null until the first load finishes, and a spinner is shown meanwhile.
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
                Box(
                    Modifier.size(34.dp).clip(CircleShape).background(Color(0xFFF3C969)),
                    contentAlignment = Alignment.Center
                ) { Text("XP", color = Color(0xFF6B4E09), fontSize = 12.sp, fontWeight = FontWeight.Black) }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("DEIN GUTHABEN", color = textSub, fontSize = 10.sp)
                    Text(
                        "${snapshot.coins.nf()} XP-Münzen", color = Color.White, fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                // Takes up the remaining width so the level column sits at the right edge.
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
                    val active = selectedCategory == key
                    Box(
                        Modifier.padding(end = 8.dp)
                            .clip(RoundedCornerShape(30.dp))
                            .background(if (active) accent else Color.Transparent)
                            .border(if (active) 0.dp else 1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(30.dp))
                            .clickable { selectedCategory = key }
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
                FilterPill(
                    "nur leistbar", onlyAffordable, accent,
                    onClick = { onlyAffordable = !onlyAffordable }
                )
                Spacer(Modifier.width(7.dp))
                ShopCatalog.RARITY_ORDER.forEach { r ->
                    val meta = ShopCatalog.RARITY[r]
                    // Falls back to the raw rarity key as the label when the catalog has no entry
                    // for it.
                    val color = meta?.second.hex()
                    val active = r in rarityFilter
                    FilterPill(
                        meta?.first ?: r, active, color, color,
                        onClick = { rarityFilter = rarityFilter.toMutableSet().also { if (!it.remove(r)) it.add(r) } }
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
                Box {
                    Box(
                        Modifier.clip(RoundedCornerShape(9.dp))
                            .background(Color(0xFF0E1622))
                            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(9.dp))
                            .clickable { sortMenuOpen = true }
                            .padding(horizontal = 10.dp, vertical = 7.dp)
                    ) {
                        // "standard" has no case here, so it shows the generic "Sortieren …"
                        // label, as does any unknown key.
                        Text(
                            when (sortKey) {
                                "preisAuf" -> "Preis ↑"
                                "preisAb" -> "Preis ↓"
                                "neu" -> "Neu zuerst"
                                "raritaet" -> "Rarität"
                                else -> "Sortieren …"
                            },
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Each entry stores its key and closes the menu. The keys must match the cases
                    // handled by sortShopItems and the label mapping above.
                    DropdownMenu(expanded = sortMenuOpen, onDismissRequest = { sortMenuOpen = false }) {
                        listOf(
                            "standard" to "Standard",
                            "preisAuf" to "Preis ↑ aufsteigend",
                            "preisAb" to "Preis ↓ absteigend",
                            "raritaet" to "Rarität",
                            "neu" to "Neu zuerst"
                        ).forEach { (key, label) ->
                            DropdownMenuItem(
                                text = { Text(label, color = Color.White) },
                                onClick = { sortKey = key; sortMenuOpen = false }
                            )
                        }
                    }
                }
            }

            // Gefilterte + nach aktueller Kategorie aufbereitete Artikel pro Kategorie
            val cats = ShopCatalog.CATS.filter { selectedCategory == "alles" || it.key == selectedCategory }
            // Only live, non-exclusive items of each category are shown, then narrowed by rarity,
            // affordability and sort order.
            cats.forEach { catMeta ->
                val catItems = ShopCatalog.ITEMS
                    .filter { it.cat == catMeta.key && ShopCatalog.isLive(it) && !it.exclusive }
                    .filter { rarityFilter.isEmpty() || it.rarity in rarityFilter }
                    .filter { !onlyAffordable || snapshot.coins >= EventManager.effectivePrice(it.price) }
                    .let { sortShopItems(it, sortKey) }
                // A category with no remaining items gets no header at all rather than an empty
                // section.
                if (catItems.isEmpty()) return@forEach
                Row(
                    Modifier.padding(top = 16.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text("${catMeta.icon} ${catMeta.label}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                    if (catMeta.note.isNotEmpty()) Text(" ${catMeta.note}", color = textSub, fontSize = 11.sp)
                }
                // Lays the items out as a two-column grid.
                catItems.chunked(2).forEach { rowItems ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        rowItems.forEach { item ->
                            Box(Modifier.weight(1f)) {
                                ShopItemCard(
                                    item,
                                    snapshot,
                                    searchDraft == item.id,
                                    card,
                                    accent,
                                    textSub,
                                    { detailItem = item },
                                    {
                                        // Checks against the event-adjusted price before calling
                                        // buy(). Nothing changes unless buy() reports success.
                                        if (snapshot.coins >= EventManager.effectivePrice(item.price) && repository.buy(item)) {
                                            searchDraft = item.id
                                            reload()
                                            // snapshot still holds the state from before the
                                            // purchase, even after reload() has replaced shop, so
                                            // the new count is the old size plus one. For example,
                                            // 3 owned before buying reports 4.
                                            questRepository.reportBest("shopOwned", snapshot.owned.size + 1)
                                        }
                                    }
                                )
                            }
                        }
                        // Pads an odd last item with an empty weighted slot so its card keeps half
                        // the width instead of stretching across the row.
                        if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
                Spacer(Modifier.height(30.dp))
            }
        }

        if (toast.isNotEmpty()) {
            Box(
                Modifier.align(Alignment.BottomCenter)
                    .padding(bottom = 26.dp)
                    .clip(RoundedCornerShape(30.dp))
                    .background(Color(0xFF0E2B27))
                    .border(1.dp, accent, RoundedCornerShape(30.dp))
                    .padding(horizontal = 18.dp, vertical = 10.dp)
            ) { Text(toast, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        }

        // Steckbrief bei Antippen einer Karte
        detailItem?.let { item ->
            val displayPrice = EventManager.effectivePrice(item.price)
            // Treats a missing shop state as 0 coins, which keeps the Kaufen button disabled until
            // data exists.
            val canAfford = (shop?.coins ?: 0L) >= displayPrice
            AlertDialog(
                onDismissRequest = { detailItem = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            if (repository.buy(item)) {
                                searchDraft = item.id
                                toast = "Gekauft!"
                                reload()
                                // Unlike the card path, this reads shop after reload() has
                                // assigned it in the same handler, so the size already includes
                                // the new item. It falls back to 0 only if the reload left shop
                                // null.
                                questRepository.reportBest("shopOwned", shop?.owned?.size ?: 0)
                            }
                            detailItem = null
                        },
                        enabled = canAfford
                    ) { Text("Kaufen", color = accent, fontWeight = FontWeight.Bold) }
                },
                dismissButton = {
                    TextButton(onClick = { detailItem = null }) { Text("Schließen", color = textSub) }
                },
                title = { Text("Steckbrief") },
                text = {
                    Column {
                        // Shows the raw rarity key when the catalog has no display name for it.
                        Text(ShopCatalog.RARITY[item.rarity]?.first ?: item.rarity, color = Color.White)
                        Text("Preis: $displayPrice XP", color = accent, fontWeight = FontWeight.Bold)
                        if (!canAfford) Text("Guthaben: ${shop?.coins ?: 0L} XP", color = Color.White)
                    }
                },
                containerColor = card
            )
        }
    }
}
