/*
 * Holds fixed composable lambdas that draw the German text of the dossier screen's buttons, menu
 * items and a dialog title, each built once with the object and reused by every caller; @JvmField
 * exposes them as plain static fields without getters.
 */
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
     * The RowScope receiver matches the content slot of Material 3 buttons; the fixed white text
     * ignores the theme, so it does not change between light and dark schemes.
     */
    @JvmField
    val shareLabel: @Composable (RowScope.() -> Unit) = { Text("Teilen", color = Color.White) }

    /**
     * Without a receiver and without a color, it takes the surrounding content color.
     */
    @JvmField
    val lerndokuInputItem: @Composable () -> Unit = { Text("✎  Eingabe für Lerndokus") }

    @JvmField
    val saveLabel: @Composable (RowScope.() -> Unit) = { Text("Speichern", color = Color.White) }

    @JvmField
    val codeOkLabel: @Composable (RowScope.() -> Unit) = { Text("OK", color = Color.White) }

    @JvmField
    val nextLabel: @Composable (RowScope.() -> Unit) = { Text("Weiter →", color = Color.White) }

    /**
     * Renders the same text as codeOkLabel but stays a separate instance.
     */
    @JvmField
    val infoOkLabel: @Composable (RowScope.() -> Unit) = { Text("OK", color = Color.White) }

    @JvmField
    val lerndokuSaveLabel: @Composable (RowScope.() -> Unit) = { Text("Speichern", color = Color.White) }

    @JvmField
    val renameItem: @Composable () -> Unit = { Text("✎  Dossier umbenennen") }

    /**
     * Reads the theme at composition time, so it follows the active color scheme.
     */
    @JvmField
    val shareSetTitle: @Composable () -> Unit = { Text("Welches Set teilen?", color = MaterialTheme.colorScheme.onSurface) }

    @JvmField
    val infoItem: @Composable () -> Unit = { Text("ℹ Was kann das Dossier?") }

    /**
     * onSurface at alpha 0.6 draws this label dimmer than the full-strength onSurface title.
     */
    @JvmField
    val cancelLabel: @Composable (RowScope.() -> Unit) = { Text("Abbrechen", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)) }
}
