package com.example.lernappk.duel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.data.user.UserRepository
import com.example.lernappk.event.EventManager
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.ui.theme.ErrorRed
import com.example.lernappk.ui.theme.SuccessGreen
import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.auraBannerLayer

/** XP a player earns from a finished duel, from their own side of it and the event multiplier. */
private fun earnedXp(duel: DuelState, isCreator: Boolean): Int {
    val self = if (isCreator) "creator" else "joiner"
    return duelXpEarned(
        if (isCreator) duel.creatorXp else duel.joinerXp,
        if (isCreator) duel.joinerXp else duel.creatorXp,
        isWinner = duel.winner == self,
        isDraw = duel.winner == "draw",
        mult = EventManager.duelMult()
    )
}

/**
 * Ergebnis eines Duells: eigene und gegnerische Punkte, Sieg / Niederlage / Unentschieden und die
 * verdienten XP. XP und Quest-Statistik werden einmal gutgeschrieben, sobald das Duell beendet ist.
 */
@Composable
fun DuelResultScreen(duelId: String, isCreator: Boolean, onBack: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val textMuted = colorScheme.onBackground.copy(alpha = 0.55f)
    val repo = remember { DuelRepository() }
    var duel by remember { mutableStateOf<DuelState?>(null) }
    // Saved across recreation, so a rotation does not credit the same duel twice.
    var credited by rememberSaveable(duelId) { mutableStateOf(false) }

    DisposableEffect(duelId) {
        val reg = repo.listenToDuel(duelId) { d ->
            duel = d
            if (d.status == "finished" && !credited) {
                credited = true
                val isWinner = d.winner == (if (isCreator) "creator" else "joiner")
                UserRepository().addXp(earnedXp(d, isCreator))
                val quests = QuestRepository()
                quests.incStat("duelsPlayed")
                if (isWinner) quests.incStat("duelsWon")
                // Runs checkQuests once, after the streak is written.
                quests.reportDuelResult(isWinner)
            }
        }
        onDispose { reg.remove() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(colorScheme.background))
            .padding(24.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val d = duel
            if (d == null || d.status != "finished") {
                CircularProgressIndicator(color = Teal)
            } else {
                val myScore = if (isCreator) d.creatorScore else d.joinerScore
                val opponentScore = if (isCreator) d.joinerScore else d.creatorScore
                val (title, titleColor) = when (d.winner) {
                    "draw" -> "Unentschieden" to colorScheme.onBackground
                    if (isCreator) "creator" else "joiner" -> "Gewonnen!" to SuccessGreen
                    else -> "Verloren" to ErrorRed
                }
                Text(title, color = titleColor, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(24.dp))
                Card(
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Du", color = Teal, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text("$myScore", color = colorScheme.onSurface, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(":", color = textMuted, fontSize = 28.sp)
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Gegner", color = textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text("$opponentScore", color = colorScheme.onSurface, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                Text("+${earnedXp(d, isCreator)} XP", color = Teal, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(32.dp))
            Button(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Teal),
                content = backButtonLabel
            )
        }
    }
}
