package com.example.lernappk.primar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.lernappk.ui.components.AvatarGeneratorDialog
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.teal

@Composable
fun PrimarKinderScreen(nav: NavController) {
    val ctx = LocalContext.current
    val repo = remember { PrimarRepository() }
    var kinder by remember { mutableStateOf<List<KindRow>>(emptyList()) }
    var aktiv by remember { mutableStateOf(PrimarKind.get(ctx)?.first) }
    var reload by remember { mutableIntStateOf(0) }
    // Dialog-Zustände: Bearbeiten (id "" = neues Kind), Löschen, Avatar
    var bearbeiten by remember { mutableStateOf<KindRow?>(null) }
    var loeschen by remember { mutableStateOf<KindRow?>(null) }
    var avatar by remember { mutableStateOf<KindRow?>(null) }
    LaunchedEffect(reload) { repo.loadKinder { kinder = it } }

    fun waehle(k: KindRow?) {
        PrimarKind.set(ctx, k?.id, k?.vorname ?: "")
        aktiv = k?.id
    }

    val co = MaterialTheme.colorScheme
    PrimarSeite(nav, "Schule", "Kinder") {
        if (kinder.isEmpty()) item { Text("Noch keine Kinder erfasst.", color = co.onBackground.copy(alpha = 0.55f)) }
        items(kinder) { k ->
            val istAktiv = k.id == aktiv
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = co.surface),
                border = BorderStroke(1.dp, if (istAktiv) teal else co.onBackground.copy(alpha = 0.08f)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(48.dp).clip(CircleShape).background(teal.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                            if (k.photoUrl.isNotBlank()) AsyncImage(k.photoUrl, null, Modifier.size(48.dp), contentScale = ContentScale.Crop)
                            else Text(k.vorname.take(1).uppercase(), color = teal, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(k.vorname, color = co.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(listOfNotNull(k.alter?.let { "$it Jahre" }, k.geschlecht.ifBlank { null }).joinToString(" · "),
                                color = co.onBackground.copy(alpha = 0.55f), fontSize = 12.sp)
                        }
                        if (istAktiv) Text("AKTIV", color = teal, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = { waehle(if (istAktiv) null else k) }) { Text(if (istAktiv) "Abwählen" else "Wählen", color = teal) }
                        TextButton(onClick = { avatar = k }) { Text("Avatar", color = teal) }
                        TextButton(onClick = { bearbeiten = k }) { Text("Bearbeiten", color = teal) }
                        TextButton(onClick = { loeschen = k }) { Text("Löschen", color = errorRed) }
                    }
                }
            }
        }
        item {
            Button(onClick = { bearbeiten = KindRow("", "", null, "") }, colors = ButtonDefaults.buttonColors(containerColor = teal)) {
                Text("+ Kind hinzufügen")
            }
        }
    }

    bearbeiten?.let { k ->
        var vorname by remember(k) { mutableStateOf(k.vorname) }
        var alter by remember(k) { mutableStateOf(k.alter?.toString() ?: "") }
        var geschlecht by remember(k) { mutableStateOf(k.geschlecht) }
        AlertDialog(
            onDismissRequest = { bearbeiten = null },
            title = { Text(if (k.id.isEmpty()) "Kind hinzufügen" else "Kind bearbeiten") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(vorname, { vorname = it }, label = { Text("Vorname") }, singleLine = true)
                    OutlinedTextField(alter, { v -> alter = v.filter { it.isDigit() }.take(2) }, label = { Text("Alter") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("Mädchen", "Junge").forEach { g ->
                            FilterChip(selected = geschlecht == g, onClick = { geschlecht = if (geschlecht == g) "" else g }, label = { Text(g) })
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = vorname.isNotBlank(), onClick = {
                    val name = vorname.trim()
                    repo.saveKind(k.id.ifEmpty { null }, name, alter.toIntOrNull(), geschlecht) {
                        if (k.id.isNotEmpty() && k.id == aktiv) PrimarKind.set(ctx, k.id, name)
                        reload++
                    }
                    bearbeiten = null
                }) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = { bearbeiten = null }) { Text("Abbrechen") } },
        )
    }

    loeschen?.let { k ->
        AlertDialog(
            onDismissRequest = { loeschen = null },
            title = { Text("${k.vorname} löschen?") },
            confirmButton = {
                TextButton(onClick = {
                    repo.deleteKind(k.id) { if (k.id == aktiv) waehle(null); reload++ }
                    loeschen = null
                }) { Text("Löschen", color = errorRed) }
            },
            dismissButton = { TextButton(onClick = { loeschen = null }) { Text("Abbrechen") } },
        )
    }

    avatar?.let { k ->
        AvatarGeneratorDialog(
            hasPhoto = k.photoUrl.isNotBlank(),
            initialPaidImages = k.avatarPaidImages,
            kidId = k.id,
            onSaved = { avatar = null; reload++ },
            onDismiss = { avatar = null; reload++ },
        )
    }
}
