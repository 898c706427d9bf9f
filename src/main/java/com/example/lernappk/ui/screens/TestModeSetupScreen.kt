package com.example.lernappk.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.course.SelectedCourse
import com.example.lernappk.ui.components.BackTitleHeader
import com.example.lernappk.ui.navigation.Routes
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal

/** Prüfung einstellen (Fehlergrenze, Note), dann starten. */
@Composable
fun TestModeSetupScreen(navController: NavController) {
    val co = MaterialTheme.colorScheme
    val muted = co.onBackground.copy(alpha = 0.55f)
    var maxErrors by remember { mutableStateOf(TestSettings.maxErrors) }
    var showGrade by remember { mutableStateOf(TestSettings.showGrade) }

    Column(Modifier.fillMaxSize().then(auraBannerLayer(co.background)).padding(horizontal = 20.dp)) {
        BackTitleHeader({ navController.popBackStack() }, SelectedCourse.course, "Prüfung")
        Spacer(Modifier.height(24.dp))

        Card(
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = co.surface),
            border = BorderStroke(1.dp, co.onBackground.copy(alpha = 0.08f)),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("Fehlergrenze", color = co.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("Bei $maxErrors Fehlern ist die Prüfung nicht bestanden.", color = muted, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(1, 3, 5, 10).forEach { n ->
                        val sel = n == maxErrors
                        Card(
                            onClick = { maxErrors = n },
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = if (sel) teal else co.background),
                            modifier = Modifier.weight(1f)
                        ) {
                            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                                Text("$n", color = if (sel) Color.White else co.onSurface, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Note anzeigen", color = co.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("Schweizer Note 1–6 am Ende", color = muted, fontSize = 12.sp)
                    }
                    Switch(
                        checked = showGrade, onCheckedChange = { showGrade = it },
                        colors = SwitchDefaults.colors(checkedTrackColor = teal)
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                TestSettings.maxErrors = maxErrors
                TestSettings.showGrade = showGrade
                navController.navigate(Routes.TestMode.route)
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = teal)
        ) { Text("Prüfung starten", color = Color.White, fontWeight = FontWeight.Bold) }
    }
}
