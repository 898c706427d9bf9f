/*
 * Shows the signed-in user's rank, with the level read once from their Firestore user document and
 * every rank value derived from RankSystem. Three remembered state values (xp, level, loaded) are
 * written by the Firestore callbacks. Each write triggers a recomposition, which recomputes rank,
 * next rank and prestige from the current level. The lazy list then renders a header with a back
 * button, a card for the current rank, one card per entry in RankSystem.ranks and a row of
 * prestige previews. Until the read succeeds, or if it fails, the screen shows the defaults of
 * level 1 and 0 XP.
 */
package com.example.lernappk.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.data.user.RankSystem
import com.example.lernappk.ui.components.RankBadge
import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.auraBannerLayer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun RankScreen(navController: NavHostController) {
    // Short alias for the theme's color scheme; the derived colors below are alpha-reduced
    // variants of onBackground and surface.
    val C = MaterialTheme.colorScheme
    val teal = Teal
    val subTextColor = C.onBackground.copy(alpha = 0.55f)
    val accentDim   = C.onBackground.copy(alpha = 0.08f)    // subtle
    val cardBg      = C.surface.copy(alpha = 0.5f)

    val auth = FirebaseAuth.getInstance()
    val db   = FirebaseFirestore.getInstance()

    // Remembered state survives recomposition but starts again at these defaults whenever the
    // screen re-enters composition.
    var xp     by remember { mutableStateOf(0) }
    var level  by remember { mutableStateOf(1) }
    var loaded by remember { mutableStateOf(false) }

    // Keyed on the uid, so the effect runs again if the signed-in user changes; with no user it
    // returns at once and the defaults stay on screen.
    LaunchedEffect(auth.currentUser?.uid) {
        val uid = auth.currentUser?.uid ?: return@LaunchedEffect
        // A one-shot get rather than a snapshot listener, so later changes to the document only
        // show once the key changes or the screen is recomposed from scratch.
        db.collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                xp     = (doc.getLong("xp")   ?: 0L).toInt()
                level  = (doc.getLong("level") ?: 1L).toInt()
                loaded = true
            }
            .addOnFailureListener { loaded = true }
    }

    // These are recomputed on every recomposition from level; nextRank is nullable, and null takes
    // the "highest rank" branch further down.
    val rank     = RankSystem.rankForLevel(level)
    val nextRank = RankSystem.nextRank(level)
    val prestige = RankSystem.prestigeForLevel(level)

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(C.background))
            .padding(horizontal = 20.dp),
        contentPadding = PaddingValues(vertical = 24.dp)
    ) {
        // Header
        item {
            // Zero content padding keeps the back text flush with the list's 20dp horizontal
            // padding.
            TextButton(
                onClick  = { navController.popBackStack() },
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("← Zurück", color = subTextColor, fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text("Ränge", color = C.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(24.dp))
        }

        // Aktuellen Rang anzeigen
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape    = RoundedCornerShape(20.dp),
                colors   = CardDefaults.cardColors(containerColor = C.surface)
            ) {
                Column(
                    modifier            = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only this large badge and the prestige previews pass a prestige value; the
                    // list badges below do not.
                    RankBadge(rank = rank, locked = false, size = 110.dp, prestige = prestige)
                    Spacer(Modifier.height(12.dp))
                    Text("Dein Rang", color = subTextColor, fontSize = 12.sp)
                    Text(rank.name, color = rank.color, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("Level $level", color = subTextColor, fontSize = 14.sp)
                    // The prestige line appears only for a positive prestige.
                    if (prestige > 0) {
                        Spacer(Modifier.height(4.dp))
                        Text("Prestige $prestige", color = teal, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    if (nextRank != null) {
                        Spacer(Modifier.height(8.dp))
                        // The level gap to the next rank's minimum, e.g. level 7 with a next
                        // minLevel of 10 reads "Noch 3 Level bis …".
                        val needed = nextRank.minLevel - level
                        Text("Noch $needed Level bis ${nextRank.name}", color = subTextColor, fontSize = 13.sp)
                    } else {
                        Spacer(Modifier.height(8.dp))
                        Text("Höchster Rang erreicht!", color = rank.color, fontSize = 13.sp)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
            Text("ALLE RÄNGE", color = subTextColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
        }

        // Rang Liste
        items(RankSystem.ranks) { r ->
            val unlocked = level >= r.minLevel
            val isCurrent = level >= r.minLevel && level <= r.maxLevel
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .then(
                        if (isCurrent) Modifier.border(1.5.dp, r.color, RoundedCornerShape(16.dp))
                        else Modifier
                    ),
                shape  = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = if (unlocked) cardBg else C.surface)
            ) {
                Row(
                    modifier          = Modifier.fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    RankBadge(
                        rank  = r,
                        size  = 52.dp,
                        locked = !unlocked
                    )
                    // The weight makes this column take the row's leftover width between the badge
                    // and the trailing tag.
                    Column(Modifier.weight(1f)) {
                        Text(r.name, color = if (unlocked) r.color else subTextColor.copy(alpha = 0.6f), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Spacer(Modifier.height(4.dp))
                        // Progress is fixed at 1f, so the bar is always full; it only works as a
                        // strip in the rank color when unlocked, or the muted text color when
                        // locked.
                        LinearProgressIndicator(
                            progress = { 1f },
                            modifier = Modifier.fillMaxWidth().height(3.dp).clip(CircleShape),
                            color    = if (unlocked) r.color else subTextColor,
                            trackColor = accentDim,
                            strokeCap  = StrokeCap.Round
                        )
                        Spacer(Modifier.height(2.dp))
                        // A maxLevel of Int.MAX_VALUE marks an open-ended rank, shown as "ab Level
                        // N" without XP; other ranks show their level range and minXp.
                        Text(
                            if (r.maxLevel == Int.MAX_VALUE) "ab Level ${r.minLevel}"
                            else "Lv. ${r.minLevel}–${r.maxLevel}  ·  ab ${r.minXp} XP",
                            color    = if (unlocked) subTextColor else subTextColor.copy(alpha = 0.45f),
                            fontSize = 11.sp
                        )
                    }
                    // The current rank gets a pill, locked ranks get a faded lock, and unlocked
                    // ranks below the current one get neither.
                    if (isCurrent) {
                        Surface(
                            shape = CircleShape,
                            color = r.color.copy(alpha = 0.15f)
                        ) {
                            Text(
                                "Aktuell",
                                color    = r.color,
                                fontSize = 10.sp,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else if (!unlocked) {
                        Text(
                            "🔒",
                            modifier = Modifier.alpha(0.4f),
                            fontSize = 16.sp
                        )
                    }
                }
            }
        }

        // Prestige Info
        item {
            Spacer(Modifier.height(28.dp))
            Text("PRESTIGE", color = subTextColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // This line is fixed text; it is not derived from RankSystem.
            Text("Ab Level 100 (Legende) — alle 10 Level eine Prestige-Stufe.", color = subTextColor, fontSize = 12.sp)
            Spacer(Modifier.height(14.dp))

            // The previews use the last rank; last() throws NoSuchElementException if
            // RankSystem.ranks is empty.
            val legend = RankSystem.ranks.last()
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment     = Alignment.Top
            ) {
                // Three fixed previews with thresholds of 100 + (p − 1) × 10, giving 100, 110 and
                // 120 for p = 1, 2 and 3.
                for (p in 1..3) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        RankBadge(rank = legend, locked = false, size = 64.dp, prestige = p)
                        Spacer(Modifier.height(6.dp))
                        Text("Prestige $p", color = C.onBackground, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text("ab Lvl ${100 + (p - 1) * 10}", color = subTextColor, fontSize = 11.sp)
                    }
                }
            }
        }

        // Trailing spacer so the last content is not flush with the list's bottom padding.
        item {
            Spacer(Modifier.height(24.dp))
        }
    }
}
