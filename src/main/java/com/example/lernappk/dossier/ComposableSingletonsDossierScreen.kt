package com.example.lernappk.dossier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shared, stateless text contents for the buttons and menu items of the dossier screen. */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsDossierScreen {
    /**
     * The RowScope receiver lets these lambdas fill Row-scoped slots such as Button content;
     * Color.White stays fixed whatever the theme.
     */
    @JvmField
    val lambda_2111909037: @Composable (RowScope.() -> Unit) = { Text("Teilen", color = Color.White) }

    @JvmField
    val lambda_1010469647: @Composable () -> Unit = { Text("✎  Eingabe für Lerndokus") }

    @JvmField
    val lambda_1988794183: @Composable (RowScope.() -> Unit) = { Text("Speichern", color = Color.White) }

    @JvmField
    val lambda_978280140: @Composable (RowScope.() -> Unit) = { Text("OK", color = Color.White) }

    @JvmField
    val lambda_1306947012: @Composable (RowScope.() -> Unit) = { Text("Weiter →", color = Color.White) }

    /**
     * This is a separate instance from the identical OK label above; editing one leaves the other
     * unchanged.
     */
    @JvmField
    val lambda_1047191524: @Composable (RowScope.() -> Unit) = { Text("OK", color = Color.White) }

    @JvmField
    val lambda_55669707: @Composable (RowScope.() -> Unit) = { Text("Speichern", color = Color.White) }

    @JvmField
    val lambda_603716457: @Composable () -> Unit = { Text("✎  Dossier umbenennen") }

    @JvmField
    val lambda_9502420: @Composable () -> Unit = { Text("Welches Set teilen?", color = MaterialTheme.colorScheme.onSurface) }

    @JvmField
    val lambda_1316914376: @Composable () -> Unit = { Text("ℹ Was kann das Dossier?") }

    /**
     * The color is read from MaterialTheme during composition, so it follows the active theme;
     * alpha 0.6f dims the label to 60% opacity.
     */
    @JvmField
    val lambda_1786666523: @Composable (RowScope.() -> Unit) = { Text("Abbrechen", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)) }
}
