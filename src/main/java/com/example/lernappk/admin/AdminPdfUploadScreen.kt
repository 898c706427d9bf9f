package com.example.lernappk.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.profession.Profession
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal
import com.example.lernappk.util.adminGate
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Admin: ein PDF wird zu einem Kurs mit Fragen. Beruf, Lehrjahr und Kurstitel wählen, PDF wählen,
 * dann die Fragen aus dem Text (Seite 1 Fragen, Seite 2 Antworten, …) oder aus den Seitenbildern
 * erzeugen lassen.
 */
@Composable
fun AdminPdfUploadScreen(navController: NavHostController) {
    if (!adminGate(navController)) return
    val context = LocalContext.current
    val cs = MaterialTheme.colorScheme
    val textDim = cs.onBackground.copy(alpha = 0.55f)
    val scope = rememberCoroutineScope()

    val professions = remember { mutableStateOf<List<Profession>>(emptyList()) }
    val selectedProfession = remember { mutableStateOf("") }
    val year = remember { mutableStateOf(1) }
    val title = remember { mutableStateOf("") }
    val pdfUri = remember { mutableStateOf<Uri?>(null) }
    val uploadState = remember { mutableStateOf("") }
    val isUploading = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        FirebaseFirestore.getInstance().collection("professions").get()
            .addOnSuccessListener { snap ->
                professions.value = snap.map { it.toObject(Profession::class.java).copy(id = it.id) }.sortedBy { it.name }
            }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) pdfUri.value = uri
    }

    // Both pipelines block with Thread.sleep while they wait for the generator, so they run on IO.
    fun start(asImages: Boolean) {
        val uri = pdfUri.value ?: return
        isUploading.value = true
        uploadState.value = "PDF wird gelesen…"
        scope.launch(Dispatchers.IO) {
            if (asImages) uploadPdfPages(context, uri, selectedProfession, year, title, uploadState, isUploading)
            else ProcessPdfUpload(context, uri, uploadState, selectedProfession, year, title, isUploading)
        }
    }
    val ready = selectedProfession.value.isNotBlank() && title.value.isNotBlank() && pdfUri.value != null && !isUploading.value

    LazyColumn(
        modifier = Modifier.fillMaxSize().then(auraBannerLayer(cs.background)),
        contentPadding = PaddingValues(20.dp)
    ) {
        item {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
                Text("← Zurück", color = textDim, fontSize = 13.sp)
            }
            Text("PDF → Fragen", color = cs.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            Text("BERUF", color = textDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        val cards = PdfUploadScreenItemContent(professions.value, teal, cs, selectedProfession)
        items(professions.value.size) { i -> cards(this, i) }
        item {
            Spacer(Modifier.height(16.dp))
            Text("LEHRJAHR", color = textDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(1, 2, 3, 4, 0).forEach { y ->
                    FilterChip(
                        selected = year.value == y,
                        onClick = { year.value = y },
                        label = { Text(if (y == 0) "QV" else "$y. LJ") }
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                label = { Text("Kurstitel") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = { picker.launch("application/pdf") }, modifier = Modifier.fillMaxWidth()) {
                Text(pdfUri.value?.lastPathSegment?.let { "PDF: $it" } ?: "PDF auswählen")
            }
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { start(asImages = false) },
                enabled = ready,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = teal)
            ) { Text("Fragen aus Text erzeugen") }
            OutlinedButton(onClick = { start(asImages = true) }, enabled = ready, modifier = Modifier.fillMaxWidth()) {
                Text("Fragen aus Seitenbildern erzeugen")
            }
            Spacer(Modifier.height(16.dp))
            if (isUploading.value) CircularProgressIndicator(color = teal)
            if (uploadState.value.isNotEmpty()) Text(uploadState.value, color = cs.onBackground, fontSize = 14.sp)
        }
    }
}
