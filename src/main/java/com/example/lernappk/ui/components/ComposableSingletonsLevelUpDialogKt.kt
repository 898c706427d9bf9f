/*
 * Keeps one composable label lambda in a singleton object, so it is created once and reused by
 * callers.
 */
package com.example.lernappk.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Wiederverwendbare Composable-Lambdas für den LevelUpDialog
internal object ComposableSingletonsLevelUpDialogKt {
  /**
   * The RowScope receiver makes this white bold text usable as a button's content slot.
   */
  val continueLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Weiter",
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
  }
}
