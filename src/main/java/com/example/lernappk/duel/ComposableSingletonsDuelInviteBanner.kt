/*
 * Holds the bold, dark label shown inside the invite banner's dismiss button, written for a
 * row-scoped button slot.
 */
package com.example.lernappk.duel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

val dismissInviteButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "\u2715", color = Color(0xFF231600), fontWeight = FontWeight.Bold)
}
