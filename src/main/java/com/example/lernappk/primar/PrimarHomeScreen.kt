package com.example.lernappk.primar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.ui.Illu
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal

/** Gemeinsamer Rahmen der Primar-Seiten: Zurück, Überzeile, Titel, darunter die Liste. */
@Composable
internal fun PrimarSeite(nav: NavController, ueber: String, titel: String, content: LazyListScope.() -> Unit) {
    val co = MaterialTheme.colorScheme
    LazyColumn(
        modifier = Modifier.fillMaxSize().then(auraBannerLayer(co.background)),
        contentPadding = PaddingValues(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column {
                Spacer(Modifier.height(28.dp))
                TextButton(onClick = { nav.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
                    Text("← Zurück", color = co.onBackground.copy(alpha = 0.55f), fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
                if (ueber.isNotEmpty()) Text(ueber, color = teal, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(titel, color = co.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)
                Spacer(Modifier.height(14.dp))
            }
        }
        content()
        item { Spacer(Modifier.height(90.dp)) }
    }
}

/** Karte mit Bild, Titel, Untertitel und Pfeil. */
@Composable
internal fun PrimarKachel(titel: String, sub: String = "", illu: String = "", onClick: () -> Unit) {
    val co = MaterialTheme.colorScheme
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = co.surface),
        border = BorderStroke(1.dp, co.onBackground.copy(alpha = 0.08f)),
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            if (illu.isNotEmpty()) { Illu(illu, size = 44); Spacer(Modifier.width(12.dp)) }
            Column(Modifier.weight(1f)) {
                Text(titel, color = co.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (sub.isNotEmpty()) Text(sub, color = co.onBackground.copy(alpha = 0.55f), fontSize = 12.sp)
            }
            Text("→", color = teal, fontSize = 18.sp)
        }
    }
}

@Composable
internal fun PrimarLabel(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.38f), fontSize = 10.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp, modifier = Modifier.padding(top = 8.dp))
}

@Composable
fun PrimarHomeScreen(nav: NavController) {
    val kind = PrimarKind.get(LocalContext.current)
    PrimarSeite(nav, "Schule", "Primar & Oberstufe") {
        item {
            PrimarKachel(
                if (kind != null) "Aktives Kind: ${kind.second}" else "Kein Kind gewählt",
                if (kind != null) "Ergebnisse werden für dieses Kind gespeichert" else "Wähle ein Kind, damit Ergebnisse gespeichert werden",
                "kinder",
            ) { nav.navigate("primar_kinder") }
        }
        item { PrimarLabel("BEREICH WÄHLEN") }
        item { PrimarKachel("Primarschule", "1. bis 6. Klasse", "primarschule") { nav.navigate("primar_stufe/grundschule") } }
        item { PrimarKachel("Oberstufe", "Sekundarschule und Realschule", "oberstufe") { nav.navigate("primar_oberstufe") } }
        item { PrimarKachel("Kinder", "Profile verwalten, aktives Kind wählen", "kinder") { nav.navigate("primar_kinder") } }
        item { PrimarKachel("Auswertung", "Stärken und Fehler des aktiven Kindes", "auswertung") { nav.navigate("primar_auswertung") } }
    }
}

@Composable
fun PrimarOberstufeScreen(nav: NavController) {
    PrimarSeite(nav, "Schule", "Oberstufe") {
        item { PrimarKachel("Sekundarschule", "1. bis 3. Jahr", "sekundarschule") { nav.navigate("primar_stufe/sekundarschule") } }
        item { PrimarKachel("Realschule", "1. bis 3. Jahr", "realschule") { nav.navigate("primar_stufe/realschule") } }
    }
}

@Composable
fun PrimarStufeScreen(nav: NavController, stufe: String) {
    val klassen = when (stufe) {
        "sekundarschule" -> PrimarData.SEK_KLASSEN
        "realschule" -> PrimarData.REAL_KLASSEN
        else -> PrimarData.KLASSEN
    }
    PrimarSeite(nav, "Klasse wählen", PrimarData.niveauName(klassen.first())) {
        items(klassen) { k -> PrimarKachel(PrimarData.klasseLabel(k)) { nav.navigate("primar_klasse/$k") } }
    }
}

@Composable
fun PrimarKlasseScreen(nav: NavController, k: Int) {
    PrimarSeite(nav, "${PrimarData.niveauName(k)} · ${PrimarData.klasseLabel(k)}", "Fach wählen") {
        items(PrimarData.faecherFuerKlasse(k)) { f -> PrimarKachel(f.name) { nav.navigate("primar_fach/$k/${f.key}") } }
    }
}

@Composable
fun PrimarFachScreen(nav: NavController, k: Int, fach: String) {
    var eigene by remember { mutableStateOf<List<ThemaRef>>(emptyList()) }
    LaunchedEffect(k, fach) { PrimarRepository().loadThemen(k, fach) { eigene = it } }
    val generatoren = remember(k, fach) { PrimarData.generatorenFuerFachKlasse(fach, k) }
    PrimarSeite(nav, "${PrimarData.niveauName(k)} · ${PrimarData.klasseLabel(k)}", PrimarData.fachByKey(fach)?.name ?: fach) {
        if (generatoren.isNotEmpty()) item { PrimarLabel("ÜBUNGEN") }
        items(generatoren) { g -> PrimarKachel(g.name, "Immer neue Aufgaben") { nav.navigate("primar_thema/$k/$fach/${g.key}") } }
        item { PrimarLabel("EIGENE THEMEN") }
        items(eigene) { t ->
            Column {
                PrimarKachel(t.titel, t.sub) { nav.navigate("primar_thema/$k/$fach/${t.id}") }
                TextButton(onClick = { nav.navigate("primar_bearbeiten/$k/$fach/${t.id}") }) { Text("Bearbeiten", color = teal, fontSize = 12.sp) }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = { nav.navigate("primar_neu/$k/$fach") }) { Text("+ Neues Thema", color = teal) }
                OutlinedButton(onClick = { nav.navigate("primar_import/$k/$fach") }) { Text("Importieren", color = teal) }
            }
        }
    }
}
