/*
 * Defines the back-button label used on the duel result screen: bold white 16sp text, given as a
 * row-scoped composable slot.
 */
package com.example.lernappk.duel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val backButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Zurück", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
