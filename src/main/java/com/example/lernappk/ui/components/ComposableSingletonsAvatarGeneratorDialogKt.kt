/*
 * Keeps one composable label lambda in a singleton object, so callers reuse the same instance
 * instead of creating a new lambda.
 */
package com.example.lernappk.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.example.lernappk.ui.theme.errorRed

// Wiederverwendbare Composable-Lambdas für den AvatarGeneratorDialog
internal object ComposableSingletonsAvatarGeneratorDialogKt {
  /**
   * The RowScope receiver lets this fill a row-content slot, such as a Material3 button's content.
   */
  val removePictureLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Profilbild entfernen (zurück zu Initialen)",
        color = errorRed,
        fontSize = 13.sp,
    )
  }
}
