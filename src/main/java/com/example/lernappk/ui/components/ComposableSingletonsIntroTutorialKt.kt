/*
 * Holds reusable composable lambdas: two forward a step index to EtArt or VizArt, and one is
 * row-scoped label content.
 */
package com.example.lernappk.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Wiederverwendbare Composable-Lambdas für das IntroTutorial
internal object ComposableSingletonsIntroTutorialKt {
  /**
   * This and vizArt share the (Int) -> Unit type, so either fits a step-indexed slot.
   */
  val etArt: @Composable (Int) -> Unit = { step ->
    EtArt(step)
  }

  val vizArt: @Composable (Int) -> Unit = { step ->
    VizArt(step)
  }

  /**
   * The RowScope receiver fits row-content slots such as a button's content.
   */
  val skipLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Überspringen")
  }
}
