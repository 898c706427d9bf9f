/*
 * Renders one row of a lazy list of professions as a card that is tinted with the accent colour
 * when it is the chosen one. A tap writes the choice into the shared selectedProfession state,
 * which this card and its sibling cards read to pick their highlight.
 */
package com.example.lernappk.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.lernappk.profession.Profession

/** Karte für einen Beruf in der Auswahlliste; ein Tipp darauf wählt ihn aus. */
class PdfUploadScreenItemContent(
    private val items: List<Profession>,
    private val accent: Color,
    private val cs: ColorScheme,
    private val selectedProfession: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, otherwise the lookup throws.
        val profession = items[i]
        // Selection is matched by name, so entries with equal names are highlighted together.
        val selected = selectedProfession.value == profession.name
        val cardModifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
        // Keyed on profession, so a card slot reused for another entry gets a fresh handler bound
        // to that entry rather than the old one.
        val onSelect: () -> Unit = remember(profession) {
            SelectProfession(profession, selectedProfession)
        }
        Card(
            modifier = cardModifier.clickable(onClick = onSelect),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (selected) accent else cs.surface,
            ),
        ) {
            ProfessionLabel(profession, selected, cs)(this)
        }
    }
}
