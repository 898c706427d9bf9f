package com.example.lernappk.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.data.user.Rank
import com.example.lernappk.ui.components.RankBadge

// Content of the rank card: level, XP, badges, rank and progress to the next level
@Composable
private fun ColumnScope.RankCardContent(
    levelState: MutableState<Int>,
    xpState: MutableState<Int>,
    badgeState: MutableState<Int>,
    rank: Rank,
    prestige: Int,
    progress: Float,
    xpLeft: Int,
    xpNeeded: Int,
    epsilonColor: Color,
    colorScheme: ColorScheme,
    outline: Color
) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Weight lets the text column take the width the badge row leaves, so long XP or rank
            // text never pushes the badge off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Level ${levelState.value}",
                    color = colorScheme.onSurface,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The trailing " · " joins this text to the rank text beside it. Reading the
                    // MutableState values here recomposes the card when level, XP or badges
                    // change.
                    Text(
                        text = "${xpState.value} XP · ${badgeState.value} Abzeichen · ",
                        color = outline,
                        fontSize = 13.sp,
                    )
                    // The prestige suffix appears only above zero: prestige 2 adds " ·P2" after
                    // rank.name, and prestige 0 shows the bare name.
                    Text(
                        text = rank.name + if (prestige > 0) " ·P$prestige" else "",
                        color = rank.color,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                RankBadge(rank, false, 44.dp, prestige)
                Spacer(Modifier.width(8.dp))
                // The arrow shares epsilonColor with the progress bar below.
                Text(
                    text = "→",
                    color = epsilonColor,
                    fontSize = 18.sp,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // XP bis nächstes Level
        Text(
            text = "Nächstes Level",
            color = outline,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(6.dp))
        // Progress goes in as a lambda, so the value is read when the indicator draws.
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp),
            color = epsilonColor,
            trackColor  = colorScheme.background,
        )
        Spacer(Modifier.height(4.dp))
        // Both numbers are shown as passed in, for example "30 / 100 XP".
        Text(
            text = "$xpLeft / $xpNeeded XP",
            color = outline,
            fontSize = 12.sp,
        )
    }
}
