/*
 * Renders one profession of a group as a clickable card. A tap on an unlocked card stores the name
 * in SelectedProfession and then navigates, so the next screen reads the profession from that
 * shared object. Locked cards are drawn dimmed with a "Bald verfügbar" line and ignore taps.
 */
package com.example.lernappk.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.ui.navigation.Routes
import com.example.lernappk.ui.theme.teal

/**
 * Ein Beruf der Gruppe: setzt SelectedProfession und öffnet die Lehrjahre, beim Projektleiter
 * die Stufen. Ein gesperrter Beruf ist sichtbar, öffnet aber nichts.
 */
@Composable
fun ProfessionCard(name: String, locked: Boolean, nav: NavController) {
    val co = MaterialTheme.colorScheme
    // One dimmed colour shared by the stripe, the name and the hint line of a locked card.
    val faint = co.onBackground.copy(alpha = 0.38f)
    Card(
        onClick = {
            if (!locked) {
                // This is set before navigating because the next screen reads the chosen
                // profession from SelectedProfession, not from a route argument.
                SelectedProfession.profession = name
                // A substring test that ignores case picks the route: any name containing
                // projektleiter in any letter case goes to the "stufe" screen, and every other
                // name goes to the year screen.
                nav.navigate(if (name.contains("Projektleiter", ignoreCase = true)) "stufe" else Routes.Year.route)
            }
        },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = if (locked) co.surface.copy(alpha = 0.5f) else co.surface),
        border = BorderStroke(1.dp, co.onBackground.copy(alpha = 0.08f)),
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(3.dp).height(42.dp).background(if (locked) faint else teal, RoundedCornerShape(2.dp)))
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(name, color = if (locked) faint else co.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (locked) Text("Bald verfügbar", color = faint, fontSize = 12.sp)
            }
            // The arrow appears only on unlocked cards and marks them as tappable.
            if (!locked) Text("→", color = teal, fontSize = 18.sp)
        }
    }
}
