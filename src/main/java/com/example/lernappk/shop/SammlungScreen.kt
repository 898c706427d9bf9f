/*
 * Shows the items the user has bought, grouped by shop category, and lets the user change where
 * each one is displayed. reloadShop loads ShopState into shop, and it is reloaded after every
 * change. busyId marks the one item whose write is running, so that item's pills show "…" and
 * ignore taps. Showcase edits go through saveShowcase, which enforces the three-slot limit before
 * calling the matching repository setter. The background pill calls its setter directly, and the
 * equip pill hands off to toggleEquip. Each time the loaded state changes, the owned count is
 * reported to the quest repository.
 */
package com.example.lernappk.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal

/**
 * Meine Sammlung: the owned shop items by category. Items are equipped or taken off as in the
 * shop; up to 3 Pokale stand in the Vitrine (slot 1 is the favourite the leaderboard shows), up to
 * 3 Kunst items in the Schaufenster, and one Kunst item can be the background, which takes the
 * banner's place.
 */
@Composable
fun SammlungScreen(navController: NavController) {
    val colors = MaterialTheme.colorScheme
    val muted = colors.onBackground.copy(alpha = 0.55f)
    val repository = remember { ShopRepository() }
    val questRepository = remember { QuestRepository() }
    val shop = remember { mutableStateOf<ShopState?>(null) }
    // Id of the item whose change is under way ("" = none); its buttons wait meanwhile.
    val busyId = remember { mutableStateOf("") }
    // Set or cleared only by saveShowcase, so a message stays until the next showcase edit.
    var message by remember { mutableStateOf("") }

    // Loads the shop state once; every later reload comes from a change callback.
    LaunchedEffect(Unit) { reloadShop(repository, shop) }
    // Same report as the shop: the number of owned items feeds the collector quests.
    LaunchedEffect(shop.value) {
        // Keyed on the state, so it runs again after each reload; nothing is reported while zero
        // items are owned.
        shop.value?.owned?.size?.let { if (it > 0) questRepository.reportBest("shopOwned", it) }
    }

    // Writes a showcase through save, then reloads; a list past 3 is refused with a message.
    fun saveShowcase(id: String, next: List<String>, save: (List<String>, () -> Unit) -> Unit) {
        // Any change under way blocks a new showcase edit, for every item and not just the busy
        // one.
        if (busyId.value.isNotEmpty()) return
        // Only adding can exceed three. Adding a fourth Kunst item to a full Schaufenster shows
        // the message and writes nothing.
        if (next.size > 3) { message = "Maximal 3 Plätze — nimm zuerst eines heraus."; return }
        message = ""
        busyId.value = id
        // busyId is cleared in the setter's callback, and reloadShop then refreshes shop so the
        // pills show the saved state.
        save(next) { busyId.value = ""; reloadShop(repository, shop) }
    }

    val state = shop.value
    // Unknown ids (items no longer in the catalog) are left out.
    val owned = state?.owned.orEmpty().mapNotNull { ShopCatalog.byId(it) }

    Column(
        Modifier
            .fillMaxSize()
            .then(auraBannerLayer(colors.background))
    ) {
        LazyColumn(
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Column {
                    Spacer(Modifier.height(24.dp))
                    TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
                        Text("← Zurück", color = muted, fontSize = 13.sp)
                    }
                    Text("Meine Sammlung", color = colors.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    // Counts only items the catalog still knows, because owned was filtered
                    // through byId.
                    Text("${owned.size} gekaufte Items · Vitrine", color = muted, fontSize = 13.sp)
                    if (message.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(message, color = teal, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Until the first load finishes, only the header is shown.
            if (state == null) return@LazyColumn
            // This branch also applies when every owned id has dropped out of the catalog, since
            // owned is the filtered list.
            if (owned.isEmpty()) {
                item { Text("Noch keine Items — im XP-Shop gibt es Kunst, Rahmen, Banner & Titel.", color = muted) }
                return@LazyColumn
            }
            item {
                // The Vitrine in its order; slot 1 carries the star.
                Text("Pokal-Vitrine", color = colors.onBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // There are always three boxes, whatever the list length. A slot with no entry, or
            // with an id unknown to the catalog, shows "leer" with a faint border.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    (0 until 3).forEach { i ->
                        val p = state.pokalShowcase.getOrNull(i)?.let { ShopCatalog.byId(it) }
                        Box(
                            Modifier.weight(1f).height(44.dp)
                                .background(colors.surface, RoundedCornerShape(12.dp))
                                .border(1.dp, if (p != null) teal else colors.onBackground.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                                .padding(horizontal = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text((if (i == 0) "★ " else "${i + 1}. ") + (p?.name ?: "leer"),
                                color = if (p != null) colors.onBackground else muted, fontSize = 11.sp, maxLines = 1)
                        }
                    }
                }
            }
            // Sections follow the catalog's category order, and categories with no owned items are
            // skipped.
            ShopCatalog.CATS.forEach { cat ->
                val catItems = owned.filter { it.cat == cat.key }
                if (catItems.isEmpty()) return@forEach
                item {
                    Text("${cat.icon} ${cat.label}", color = colors.onBackground, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                }
                // Keyed by item id, so each card keeps its identity when the list changes after a
                // reload.
                items(catItems, key = { it.id }) { item ->
                    val busy = busyId.value == item.id
                    Card(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = colors.surface)
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(84.dp).clip(RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                                ItemArt(item)
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(item.name, color = colors.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // Shows the rarity's display name from the catalog, or the raw
                                // rarity key when the catalog has no entry for it.
                                Text(ShopCatalog.RARITY[item.rarity]?.first ?: item.rarity, color = muted, fontSize = 12.sp)
                                Spacer(Modifier.height(8.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Kunst items get showcase and background actions. Every other
                                    // category is equipped per category, and Pokale also get
                                    // Vitrine actions.
                                    when (item.cat) {
                                        "kunst" -> {
                                            val inShow = item.id in state.kunstShowcase
                                            SammlungPill(if (inShow) "Aus Schaufenster" else "Ins Schaufenster", inShow, busy) {
                                                // Toggles membership: removing always stays within
                                                // the limit, and adding appends the item at the end.
                                                saveShowcase(item.id, if (inShow) state.kunstShowcase - item.id else state.kunstShowcase + item.id) { l, done ->
                                                    repository.setKunstShowcase(l, done)
                                                }
                                            }
                                            // bgArt holds a single id, so at most one Kunst item
                                            // shows "Hintergrund ✓".
                                            val isBg = state.bgArt == item.id
                                            SammlungPill(if (isBg) "Hintergrund ✓" else "Als Hintergrund", isBg, busy) {
                                                // The background change does not go through
                                                // saveShowcase, so it sets and clears busyId itself.
                                                // Tapping the current background again passes an
                                                // empty id instead of the item's id.
                                                busyId.value = item.id
                                                repository.setBgArt(if (isBg) "" else item.id) { busyId.value = ""; reloadShop(repository, shop) }
                                            }
                                        }
                                        else -> {
                                            // The equipped map holds one id per category key, so
                                            // only one item per category reads as worn.
                                            val isOn = state.equipped[item.cat] == item.id
                                            SammlungPill(if (isOn) "Ablegen" else "Anlegen", isOn, busy) {
                                                // Equipping is handed to toggleEquip, which receives
                                                // busyId, shop and the quest repository along with
                                                // the state this card was drawn from.
                                                toggleEquip(item, state, repository, busyId, shop, questRepository)
                                            }
                                            if (item.cat == "pokal") {
                                                val slot = state.pokalShowcase.indexOf(item.id)
                                                // slot is -1 when the Pokal is not in the Vitrine;
                                                // adding it appends it after the Pokale already
                                                // there.
                                                SammlungPill(if (slot >= 0) "Aus Vitrine" else "In Vitrine", slot >= 0, busy) {
                                                    saveShowcase(item.id, if (slot >= 0) state.pokalShowcase - item.id else state.pokalShowcase + item.id) { l, done ->
                                                        repository.setPokalShowcase(l, done)
                                                    }
                                                }
                                                // Moves the Pokal to slot 1, the favourite.
                                                if (slot > 0) SammlungPill("★", false, busy) {
                                                    // The list keeps its size, so the limit never
                                                    // refuses this move. For example, [a, b, c] with c
                                                    // starred becomes [c, a, b].
                                                    saveShowcase(item.id, listOf(item.id) + (state.pokalShowcase - item.id)) { l, done ->
                                                        repository.setPokalShowcase(l, done)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Small action pill: filled teal when off, outlined when its state is on; inert while busy. */
@Composable
private fun SammlungPill(label: String, on: Boolean, busy: Boolean, onClick: () -> Unit) {
    // The clip comes first, so the border, the background and the touch feedback all follow the
    // rounded pill shape.
    Box(
        Modifier
            .clip(RoundedCornerShape(30.dp))
            .then(if (on) Modifier.border(1.dp, teal, RoundedCornerShape(30.dp)) else Modifier.background(teal))
            .clickable(enabled = !busy, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // The ellipsis replaces the label only on the busy item's pills.
        Text(if (busy) "…" else label, color = if (on) teal else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
