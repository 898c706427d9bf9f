/*
 * Draws the header of the learning-path pages: a 28 dp top gap, a back button with no padding, the
 * teal overline and a large bold title. The parts go straight into the caller's layout with no
 * wrapping Column, so the caller's vertical container stacks them.
 */
package com.example.lernappk.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.ui.theme.teal

/** Kopf der Lernpfad-Seiten: "← Zurück", darunter [over] in Teal und der Titel. */
@Composable
internal fun BackTitleHeader(onBack: () -> Unit, over: String, title: String) {
    val co = MaterialTheme.colorScheme
    Spacer(Modifier.height(28.dp))
    // Zero content padding keeps "← Zurück" flush with the texts below it instead of indented by
    // the button's default inset.
    TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp)) {
        Text("← Zurück", color = co.onBackground.copy(alpha = 0.55f), fontSize = 13.sp)
    }
    Spacer(Modifier.height(8.dp))
    Text(over, color = teal, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(4.dp))
    // The negative letter spacing tightens the 26 sp title.
    Text(title, color = co.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)
}
