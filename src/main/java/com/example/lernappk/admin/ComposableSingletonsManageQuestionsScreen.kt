/*
 * Fixed German-language pieces of UI for managing questions: dialog titles and messages, button
 * captions, a search placeholder, edit and delete icons, and a list spacer. Each piece is a lambda
 * stored in a val of one object, so it is built once when the object is first used and the same
 * instance is reused by every composition that reads it. None of them capture state or take
 * parameters, and their colours come from the app theme or Color.White. The receiver type decides
 * which slot each fits: RowScope for button content, LazyItemScope for a lazy list item, and no
 * receiver for title, text, placeholder or icon slots.
 */
package com.example.lernappk.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.ui.theme.DarkBackground
import com.example.lernappk.ui.theme.ErrorRed
import com.example.lernappk.ui.theme.PrimaryYellow
import com.example.lernappk.ui.theme.TextGray
import com.example.lernappk.ui.theme.TextWhite

// Shared, state-free composable content used by the question management screen
internal object ComposableSingletonsManageQuestionsScreenKt {
    /**
     * Has no receiver, unlike the button captions, so it fits a dialog title slot rather than a
     * button's RowScope content.
     */
    internal val editQuestionTitle: @Composable () -> Unit = {
        Text(text = "Frage bearbeiten", color = TextWhite, fontWeight = FontWeight.Bold)
    }

    internal val questionLabel: @Composable () -> Unit = {
        Text(text = "Frage", color = TextGray)
    }

    /**
     * In these 13.sp captions, yellow marks replace or pick-from-pool actions, red marks removal
     * and white marks adding from the gallery.
     */
    internal val replaceImageLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Bild austauschen",
            color = PrimaryYellow,
            fontSize = 13.sp
        )
    }

    internal val removeImageLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Bild entfernen",
            color = ErrorRed,
            fontSize = 13.sp
        )
    }

    internal val addGalleryImageLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Bild aus Galerie hinzufügen",
            color = TextWhite,
            fontSize = 13.sp
        )
    }

    internal val pickFromPoolLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Aus Diagramm-Pool wählen",
            color = PrimaryYellow,
            fontSize = 13.sp
        )
    }

    internal val replaceLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Austauschen",
            color = PrimaryYellow,
            fontSize = 13.sp
        )
    }

    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Entfernen",
            color = ErrorRed,
            fontSize = 13.sp
        )
    }

    internal val answerImageFromGalleryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Antwort-Bild aus Galerie",
            color = TextWhite,
            fontSize = 13.sp
        )
    }

    internal val answerImageFromPoolLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Antwort-Bild aus Pool wählen",
            color = PrimaryYellow,
            fontSize = 13.sp
        )
    }

    /**
     * Has the same content as cancelDeleteLabel and cancelDeleteAllLabel, but each is a separate
     * instance, so editing one leaves the others unchanged.
     */
    internal val cancelEditLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen", color = TextGray)
    }

    /**
     * Uses DarkBackground as its text colour, unlike the light or grey text of the other captions.
     */
    internal val editLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Bearbeiten", color = DarkBackground, fontWeight = FontWeight.Bold)
    }

    /**
     * Matches confirmDeleteLabel in content. Color.White is a fixed colour, not a theme value, so
     * it does not follow theme changes.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Löschen",
            color = Color.White
        )
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Zurück", color = TextGray)
    }

    /**
     * This title and deleteQuestionText form the confirmation for deleting a single question, and
     * the message warns that the deletion is permanent.
     */
    internal val deleteQuestionTitle: @Composable () -> Unit = {
        Text(text = "Frage löschen?", color = TextWhite, fontWeight = FontWeight.Bold)
    }

    internal val deleteQuestionText: @Composable () -> Unit = {
        Text(text = "Diese Frage wird permanent gelöscht.", color = TextGray)
    }

    internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Löschen",
            color = Color.White
        )
    }

    internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen", color = TextGray)
    }

    internal val deleteAllTitle: @Composable () -> Unit = {
        Text(text = "Alle Fragen löschen?", color = TextWhite, fontWeight = FontWeight.Bold)
    }

    internal val confirmDeleteAllLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Alle löschen", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val cancelDeleteAllLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen", color = TextGray)
    }

    /**
     * The arrow is part of the string, not a separate icon.
     */
    internal val backArrowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "← Zurück",
            color = TextGray,
            fontSize = 13.sp
        )
    }

    internal val deleteAllLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Alle löschen",
            color = ErrorRed,
            fontSize = 13.sp
        )
    }

    internal val addLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "+ Hinzufügen",
            color = PrimaryYellow,
            fontSize = 13.sp
        )
    }

    internal val showAllLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Alle anzeigen",
            color = PrimaryYellow,
            fontSize = 13.sp
        )
    }

    /**
     * Grey placeholder text for the question search field.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "Frage suchen...", color = TextGray)
    }

    /**
     * contentDescription gives the icon a spoken label for accessibility services, and tint
     * replaces the icon's default colour.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = "Bearbeiten", tint = PrimaryYellow)
    }

    /**
     * Red tint matching the other removal actions. Its description uses the same word as the
     * delete caption.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Löschen", tint = ErrorRed)
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content,
     * adding 16.dp of vertical space.
     */
    internal val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
