package com.example.lernappk.et

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.ui.components.EtIntroTutorial
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal

/**
 * ET-Modus: Themen des gewählten Lehrjahrs (Projektleiter: Prüfungsthemen) antippen → Aufgabe
 * mit Schaltbild in der Lösungsansicht. Dazu die Wege zu eigenen Schaltungen und ET-Aufgaben.
 */
@Composable
fun ETModusScreen(navController: NavHostController) {
    val cs = MaterialTheme.colorScheme
    val muted = cs.onBackground.copy(alpha = 0.55f)
    LaunchedEffect(Unit) { QuestRepository().bumpStat("etOpened") }
    EtIntroTutorial()

    val pl = SelectedProfession.profession.contains("Projektleiter", true)
    val topics = if (pl) projektleiterTopics() else topicsForLehrjahr(SelectedYear.year)
    var topic by remember { mutableStateOf("") }
    var task by remember { mutableStateOf<ETTask?>(null) }

    val t = task
    if (t != null) {
        ETSolveView(topic = topic, onBack = { task = null }, task = t, backLabel = "← Themen")
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(cs.background))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
    ) {
        Spacer(modifier = Modifier.height(28.dp))
        TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
            Text("← Zurück", color = muted, fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text("ET-Modus", color = cs.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(
            if (pl) "Projektleiter · Prüfungsaufgaben" else (if (SelectedYear.year == 0) "QV" else "Lehrjahr ${SelectedYear.year}") + " · Thema antippen → Aufgabe mit Schaltbild",
            color = muted, fontSize = 14.sp
        )
        Spacer(modifier = Modifier.height(18.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            for (tp in topics) {
                EtTopicChip(tp.icon, tp.name, teal, cs) { topic = tp.key; task = newTask(tp.key) }
            }
        }
        Spacer(modifier = Modifier.height(22.dp))
        EtLinkCard("Eigene Aufgabe bauen", "Schaltung zeichnen, auswerten & ins Dossier") { navController.navigate("et_builder") }
        Spacer(modifier = Modifier.height(10.dp))
        EtLinkCard("ET-Aufgaben", "Alle Themen & deine gebauten Aufgaben") { navController.navigate("et_aufgaben") }
        Spacer(modifier = Modifier.height(28.dp))
    }
}

@Composable
private fun EtLinkCard(title: String, sub: String, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cs.surface),
        border = BorderStroke(1.dp, teal.copy(alpha = 0.5f))
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = cs.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(sub, color = cs.onBackground.copy(alpha = 0.55f), fontSize = 12.sp)
            }
            Text("→", color = teal, fontSize = 18.sp)
        }
    }
}
