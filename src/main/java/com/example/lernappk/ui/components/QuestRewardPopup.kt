/*
 * Shows a modal reward dialog for completed quests, driven by the shared queue in
 * QuestRewardState. QuestRewardPopup reads only the head of that queue and draws nothing while it
 * is empty. It removes the head either after a fixed delay or when the dialog is dismissed, so the
 * next composition presents the following entry. RewardChip draws each small teal label, used for
 * the XP gain and the optional badge. Whether anything appears depends only on the queue contents,
 * so callers just place the composable in the tree.
 */
package com.example.lernappk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.lernappk.quest.BADGE_LABEL
import com.example.lernappk.quest.QuestRewardState
import com.example.lernappk.ui.theme.teal
import kotlinx.coroutines.delay

/** Zeigt die erste erledigte Quest aus [QuestRewardState] als Belohnung
 *  (XP + Abzeichen); weitere Einträge der Warteschlange folgen nacheinander. */
@Composable
fun QuestRewardPopup() {
    // An empty queue returns before any effect or dialog is created, so no timer runs and no
    // window opens.
    val quest = QuestRewardState.queue.firstOrNull() ?: return
    val colorScheme = MaterialTheme.colorScheme

    // Jede Belohnung steht kurz, dann rückt die nächste nach — ohne Tippen.
    LaunchedEffect(quest) {
        // The effect is keyed on the current quest. When the head changes, the running countdown
        // is cancelled and a fresh 4200 ms wait starts for the new entry.
        delay(4200)
        QuestRewardState.pop()
    }

    // Back or an outside tap pops the head early. The keyed effect above then restarts for
    // whatever entry comes next.
    Dialog(onDismissRequest = { QuestRewardState.pop() }) {
        Card(
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
        ) {
            Column(
                modifier = Modifier.padding(26.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(84.dp).clip(CircleShape).background(teal),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.EmojiEvents,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(46.dp),
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text("QUEST ERLEDIGT", color = teal, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text(
                    quest.t,
                    color = colorScheme.onSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    RewardChip("+${quest.xp} XP")
                    // The badge chip appears only when the quest carries a badge id. If
                    // BADGE_LABEL has no entry for that id, the raw id is shown instead.
                    quest.badge?.let { badgeId ->
                        val label = BADGE_LABEL[badgeId] ?: badgeId
                        RewardChip("Abzeichen „$label\"")
                    }
                }
                // The hint counts only the entries after the one on screen. With 3 quests queued,
                // it reads "Noch 2 weitere".
                if (QuestRewardState.queue.size > 1) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Noch ${QuestRewardState.queue.size - 1} weitere · tippen",
                        color = colorScheme.onSurface.copy(alpha = 0.55f),
                        fontSize = 11.5.sp,
                    )
                }
            }
        }
    }
}

/**
 * Teal bold text on a 16%-alpha teal rounded background, padded into a pill.
 */
@Composable
private fun RewardChip(text: String) {
    Box(
        modifier = Modifier.clip(RoundedCornerShape(30.dp))
            .background(teal.copy(alpha = 0.16f)).padding(horizontal = 13.dp, vertical = 6.dp),
    ) { Text(text, color = teal, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}
