/*
 * Holds the text labels for the duel screen's buttons and choices, kept as top-level composable
 * values so several call sites can share them.
 */
package com.example.lernappk.duel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.lernappk.ui.theme.errorRed

val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Abbrechen", color = errorRed)
}

val createDuelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = " Duell erstellen", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/**
 * Unlike the two button labels, this one has no RowScope receiver, so it fits any slot that takes
 * a plain composable.
 */
val openCodeLabel: @Composable () -> Unit = { Text(text = "— offen, per Code —")
}
