/*
 * Shows a modal level-up card built from a LevelUpData: a 96 dp rank badge, the level reached and
 * a rank line whose wording depends on rankUp. A dismiss request (back, tap outside) and the
 * button both call the same onDismiss. The caller owns the visibility state and must stop
 * composing the dialog there, or it stays on screen.
 */
package com.example.lernappk.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.lernappk.ui.theme.teal

/** Level erreicht: neues Level, bei einem Rangwechsel auch der neue Rang. */
@Composable
fun LevelUpDialog(data: LevelUpData, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                RankBadge(rank = data.rank, size = 96.dp)
                Spacer(Modifier.height(14.dp))
                Text("Level ${data.level} erreicht!", color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // With rankUp the line reads "Neuer Rang: <name>"; without it only the rank name
                // is shown. Both use the rank's color.
                Text(
                    if (data.rankUp) "Neuer Rang: ${data.rank.displayName()}" else data.rank.displayName(),
                    color = data.rank.color, fontSize = 15.sp, fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(20.dp))
                // The button is full width and teal, and its label is the composable
                // continueLabel, so nothing is passed inline here.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = teal),
                    content = ComposableSingletonsLevelUpDialogKt.continueLabel
                )
            }
        }
    }
}
