package com.example.lernappk.social

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each lambda is stored once as a val in this object, so every use of it shares the same instance
 * instead of building a new one.
 */
internal object `ComposableSingletons$FriendsScreenKt` {
  // Platzhalter des Code-Eingabefelds
  internal val `lambda$_1185629587`: @Composable () -> Unit = {
    Text("Code eingeben")
  }

  // Inhalt des Anfragen-Buttons
  internal val `lambda$_1839737898`: @Composable RowScope.() -> Unit = {
    Text("Anfragen", color = Color.White)
  }

  // Inhalt des Annehmen-Buttons
  internal val `lambda$_1810852334`: @Composable RowScope.() -> Unit = {
    Text("\u2713", color = Color.White)
  }
}
