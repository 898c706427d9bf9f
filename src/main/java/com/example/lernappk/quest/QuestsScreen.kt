/*
 * Shows the user's quests as a tabbed list with progress bars. On first composition the screen
 * asks the repository to check quests and then load progress, and that callback fills two pieces
 * of local state: the quest list and the badge list. Each recomposition splits the quests into
 * done and unfinished ones, and the selected tab picks which list is shown. A shared header lambda
 * is placed either above an empty-state hint or as the first scrolling item of a LazyColumn of
 * quest cards.
 */
package com.example.lernappk.quest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.auraBannerLayer

@Composable
fun QuestsScreen(navController: NavController) {
    val colors   = MaterialTheme.colorScheme
    val teal     = Teal
    val muted    = colors.onBackground.copy(alpha = 0.55f)
    // The lists are kept with remember, so they survive recomposition but are rebuilt empty when
    // the screen leaves and re-enters composition, until the load callback fills them again.
    val quests   = remember { mutableStateOf<List<QuestProgress>>(emptyList()) }
    val badges   = remember { mutableStateOf<List<String>>(emptyList()) }
    // The tab id must match the ids used for the tab buttons below exactly; any value other than
    // "aktiv" shows the finished list.
    val tab      = remember { mutableStateOf("aktiv") }
    // The repository is created once per composition so that recomposition does not create a new
    // instance.
    val repo     = remember { QuestRepository() }

    // The Unit key makes this run once on entering composition. loadProgress is started from the
    // callback given to checkQuests, so progress is loaded only when that callback is invoked, and
    // both lists are then replaced as a whole.
    LaunchedEffect(Unit) {
        repo.checkQuests { repo.loadProgress { p, b -> quests.value = p; badges.value = b } }
    }

    val done    = quests.value.filter { it.done }
    // Unfinished quests are ordered by pct from highest to lowest, so a quest at 80 appears before
    // one at 20. Finished quests keep the repository's order.
    val aktiv   = quests.value.filter { !it.done }.sortedByDescending { it.pct }
    val shown   = if (tab.value == "aktiv") aktiv else done

    // Header is shown above the empty hint or scrolls as the first list item
    val header: @Composable () -> Unit = {
        Column {
            Spacer(Modifier.height(24.dp))
            TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
                Text("← Zurück", color = muted, fontSize = 13.sp)
            }
            Text("Quests", color = colors.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // Counts are recomputed on every recomposition, for example "3 von 10 erledigt · 2
            // Abzeichen" for three done of ten quests with two badges.
            Text("${done.size} von ${quests.value.size} erledigt · ${badges.value.size} Abzeichen",
                color = muted, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))

            // Tabs
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair maps the id stored into tab on click to the visible label, which
                // carries the live count for that tab.
                listOf("aktiv" to "Aktiv (${aktiv.size})", "erledigt" to "Erledigt (${done.size})").forEach { (id, label) ->
                    Box(
                        Modifier
                            .background(if (tab.value == id) teal else colors.onBackground.copy(alpha = 0.06f), RoundedCornerShape(30.dp))
                            .clickable { tab.value = id }
                            .padding(horizontal = 16.dp, vertical = 7.dp)
                    ) {
                        // The selected tab shows dark text on the teal pill; unselected tabs use
                        // the muted color on a faint background.
                        Text(label, color = if (tab.value == id) Color(0xFF042A22) else muted,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .then(auraBannerLayer(colors.background))
            .padding(horizontal = 20.dp)
    ) {
        // With nothing to list there is no LazyColumn, so the header is called directly and the
        // hint fills the remaining space. The hint text depends on which tab is empty.
        if (shown.isEmpty()) {
            header()
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (tab.value == "aktiv") "Alles erledigt — stark!" else "Noch keine Quest erledigt.",
                    color = muted)
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Putting the header in as an item lets it scroll away with the cards instead of
                // staying fixed.
                item { header() }
                items(shown) { q ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(if (q.done) Color(0xFF0B2E13) else colors.surface, RoundedCornerShape(18.dp))
                            .border(
                                1.dp,
                                if (q.done) Color(0xFF3FB950) else Color(0x1AFFFFFF),
                                RoundedCornerShape(18.dp)
                            )
                            .padding(14.dp)
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(if (q.done) "✅" else "💡", fontSize = 22.sp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(q.q.t, color = colors.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text(q.q.cat, color = muted, fontSize = 12.sp)
                            }
                            Box(
                                Modifier
                                    .background(colors.tertiary.copy(alpha = 0.15f), RoundedCornerShape(30.dp))
                                    .padding(horizontal = 10.dp, vertical = 3.dp)
                            ) {
                                Text("+${q.q.xp}", color = colors.tertiary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        // Only unfinished quests show the progress bar and counter.
                        if (!q.done) {
                            Spacer(Modifier.height(8.dp))
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(4.dp)
                                    .background(colors.onBackground.copy(alpha = 0.06f), RoundedCornerShape(2.dp))
                            ) {
                                // pct is read on a 0–100 scale and clamped to a fraction, so 45
                                // fills 0.45 of the track, 150 fills the whole track and a
                                // negative value fills none of it.
                                Box(
                                    Modifier
                                        .fillMaxWidth(fraction = (q.pct / 100f).coerceIn(0f, 1f))
                                        .fillMaxHeight()
                                        .background(teal, RoundedCornerShape(2.dp))
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            // The counter shows cur and target as they are, without clamping, so
                            // it can read past the target while the bar is already full.
                            Text("${q.cur}/${q.q.target}", color = muted, fontSize = 10.sp,
                                textAlign = androidx.compose.ui.text.style.TextAlign.End,
                                modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}
