/*
 * Builds the start screen: a greeting, an event banner, one card per profession group loaded from
 * Firestore and a fixed list of further areas. A single LaunchedEffect reads the whole
 * "professions" collection into berufe and, for a signed-in user, reads that user's name. Both
 * reads assign state only in success listeners. berufe stays null until the load succeeds, which
 * shows a spinner. gruppen is then recomputed from berufe and the admin flag and yields the group
 * cards, whose clicks navigate to "group/<name>".
 */
package com.example.lernappk.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.event.EventBanner
import com.example.lernappk.ui.Illu
import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.util.rememberIsAdmin
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/** Bereiche ohne anderen Einstieg: Route, Titel, Untertitel, Illustration. */
private data class HomeArea(val route: String, val title: String, val sub: String, val illu: String? = null)

/**
 * The cards under "WEITERE BEREICHE" navigate to their route string. Routes must differ from each
 * other and from every group name, because both serve as item keys in the same LazyColumn.
 */
private val homeAreas = listOf(
    HomeArea("meinekurse", "Meine Kurse", "Deine freigeschalteten Lehrjahre"),
    HomeArea("primar", "Primar & Oberstufe", "Üben für Primar-, Sekundar- und Realschule", "primarschule"),
    HomeArea("kanti", "Kanti-Aufnahmeprüfung", "Vorbereitung auf die Aufnahmeprüfung"),
    HomeArea("nido", "Nido", "Im Web-Bereich"),
    HomeArea("stromatlas", "StromAtlas", "Im Web-Bereich")
)

@Composable
fun HomeScreen(navController: NavController) {
    val co = MaterialTheme.colorScheme
    val muted = co.onBackground.copy(alpha = 0.55f)
    val subtle = co.onBackground.copy(alpha = 0.38f)
    val isAdmin by rememberIsAdmin()

    // null = noch nicht geladen
    var berufe by remember { mutableStateOf<List<HomeProfession>?>(null) }
    var name by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        val db = FirebaseFirestore.getInstance()
        // Documents without a name are skipped. A missing locked or adminOnly defaults to false,
        // and a missing gruppe defaults to an empty string.
        db.collection("professions").get().addOnSuccessListener { result ->
            berufe = result.mapNotNull { doc ->
                HomeProfession(
                    doc.getString("name") ?: return@mapNotNull null,
                    doc.getBoolean("locked") ?: false,
                    doc.getString("gruppe") ?: "",
                    adminOnly = doc.getBoolean("adminOnly") ?: false
                )
            }
        }
        // Without a signed-in user the name read is skipped and the greeting stays "Hallo!".
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        db.collection("users").document(uid).get().addOnSuccessListener { name = it.getString("name") ?: "" }
    }

    // adminOnly-Berufe nur für Admins; ohne Gruppe gibt es keine Gruppenseite.
    val gruppen = remember(berufe, isAdmin) {
        // Example: A (gruppe "Elektro"), B ("Elektro", adminOnly) and C (no gruppe) give a
        // non-admin {Elektro=[A]} and an admin {Elektro=[A, B]}; C never appears. toSortedMap
        // orders the groups by natural String order.
        berufe.orEmpty().filter { (isAdmin || !it.adminOnly) && it.gruppe.isNotBlank() }
            .groupBy { it.gruppe }.toSortedMap()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().then(auraBannerLayer(co.background)),
        contentPadding = PaddingValues(horizontal = 20.dp)
    ) {
        item {
            Spacer(Modifier.height(28.dp))
            Text(if (name.isBlank()) "Hallo!" else "Hallo, $name!", color = muted, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Text("Was lernst du heute?", color = co.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)
            Spacer(Modifier.height(16.dp))
            EventBanner(Modifier.padding(bottom = 16.dp))
            Text("BERUFSFELDER", color = subtle, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(14.dp))
        }

        // The spinner shows only while the load hasn't succeeded. An empty collection gives an
        // empty list, so there is no spinner and no group card.
        if (berufe == null) item {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Teal)
            }
        }
        gruppen.forEach { (gruppe, liste) ->
            item(key = gruppe) {
                // The subtitle lists the group's professions in load order and prefixes locked
                // ones with a lock, e.g. "A · 🔒 B".
                HomeCard(
                    title = gruppe,
                    sub = liste.joinToString(" · ") { if (it.locked) "🔒 ${it.name}" else it.name },
                    onClick = { navController.navigate("group/$gruppe") }
                )
            }
        }

        item {
            Spacer(Modifier.height(10.dp))
            Text("WEITERE BEREICHE", color = subtle, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(14.dp))
        }
        homeAreas.forEach { area ->
            item(key = area.route) {
                // The trailing lambda is HomeCard's onClick.
                HomeCard(area.title, area.sub, area.illu) { navController.navigate(area.route) }
            }
        }
        item { Spacer(Modifier.height(20.dp)) }
    }
}

/**
 * Full-width clickable card with an optional illustration, the title and subtitle, and a teal
 * arrow. weight(1f) gives the text column all the width the other parts leave free.
 */
@Composable
private fun HomeCard(title: String, sub: String, illu: String? = null, onClick: () -> Unit) {
    val co = MaterialTheme.colorScheme
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = co.surface),
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            if (illu != null) {
                Illu(illu, size = 40, radius = 10)
                Spacer(Modifier.width(12.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = co.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(sub, color = co.onSurface.copy(alpha = 0.55f), fontSize = 12.sp)
            }
            Text("→", color = Teal, fontSize = 18.sp)
        }
    }
}
