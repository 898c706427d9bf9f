package com.example.lernappk.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Wiederverwendbare Composable-Lambdas für das IntroTutorial
internal object ComposableSingletonsIntroTutorialKt {
  /**
   * Receives the current step index and passes it unchanged to EtArt.
   */
  val lambda142028874: @Composable (Int) -> Unit = { step ->
    EtArt(step)
  }

  /**
   * Same step index, forwarded to VizArt.
   */
  val lambda_898103440: @Composable (Int) -> Unit = { step ->
    VizArt(step)
  }

  val lambda_941073376: @Composable RowScope.() -> Unit = {
    Text(text = "Überspringen")
  }
}
