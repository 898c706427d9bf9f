/*
 * Shows a dialog for picking an existing diagram image from Firebase Storage under
 * diagram_pool/profession. A LaunchedEffect keyed on profession lists that folder's subfolders as
 * courses. Clicking a course calls loadImages, which lists the files in the course's kind
 * subfolder and turns each one into a download URL. The Storage callbacks and the UI share the
 * remembered state variables, and the when block chooses the view from them. Clicking a thumbnail
 * passes its URL to onPick, and this code leaves closing the dialog to the caller through
 * onDismiss.
 */
package com.example.lernappk.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.lernappk.ui.theme.cardColor
import com.example.lernappk.ui.theme.darkBackground
import com.example.lernappk.ui.theme.primaryYellow
import com.example.lernappk.ui.theme.textGray
import com.example.lernappk.ui.theme.textWhite
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

/** Wählt ein vorhandenes Diagramm aus dem Diagramm-Pool (diagram_pool/{Beruf}/{Kurs}/{kind}/).
 *  Erst Kurs-Auswahl, dann Bild-Grid. Liefert die Download-URL des gewählten Bildes an [onPick]. */
@Composable
fun DiagramPoolPicker(
    profession: String,
    kind: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The Storage instance is remembered, so recompositions reuse the same object.
    val storage = remember { FirebaseStorage.getInstance() }
    var courses by remember { mutableStateOf<List<StorageReference>>(emptyList()) }
    var selectedCourse by remember { mutableStateOf<StorageReference?>(null) }
    // These are resolved download URLs, not storage paths, so AsyncImage can load them directly.
    var images by remember { mutableStateOf<List<String>>(emptyList()) }
    // This starts as true so the spinner shows before the first listing returns.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }

    // Kurse des Berufs laden
    LaunchedEffect(profession) {
        // State is reset each time profession changes, so a message from the previous profession
        // does not remain on screen.
        loading = true; error = ""
        storage.reference.child("diagram_pool/$profession").listAll()
            .addOnSuccessListener { res ->
                courses = res.prefixes.sortedBy { it.name }
                loading = false
                // An empty folder is reported through error, which the when block shows instead of
                // an empty list.
                if (courses.isEmpty()) error = "Keine Diagramme für \"$profession\" im Pool."
            }
            .addOnFailureListener { e -> loading = false; error = "Fehler: ${e.message}" }
    }

    // This is a local function, so it captures and writes the same remembered state as the
    // composable.
    fun loadImages(course: StorageReference) {
        // Images are cleared first, so the grid never shows the previous course's thumbnails while
        // the new ones load.
        selectedCourse = course; images = emptyList(); loading = true
        course.child(kind).listAll()
            .addOnSuccessListener { res ->
                val refs = res.items.sortedBy { it.name }
                // With zero files the counter below could never reach refs.size, so loading is
                // ended here instead.
                if (refs.isEmpty()) { loading = false; error = "Keine Bilder in diesem Fach." ; return@addOnSuccessListener }
                // One slot per file keeps each URL at its sorted index, whatever order the async
                // callbacks return in.
                val urls = arrayOfNulls<String>(refs.size)
                var done = 0
                // Both the success and failure callbacks count toward done, so loading ends once
                // every file has answered. For example, with 3 files where the second fails, urls
                // becomes [u0, null, u2] and images becomes [u0, u2].
                refs.forEachIndexed { i, r ->
                    r.downloadUrl.addOnSuccessListener { uri -> urls[i] = uri.toString(); done++; if (done == refs.size) { images = urls.filterNotNull(); loading = false } }
                        .addOnFailureListener { done++; if (done == refs.size) { images = urls.filterNotNull(); loading = false } }
                }
            }
            .addOnFailureListener { loading = false; error = "Fehler beim Laden der Bilder." }
    }

    // Turning off the platform default width lets the Surface below use 95% of the screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.9f),
            shape = RoundedCornerShape(16.dp), color = cardColor
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    if (selectedCourse != null) {
                        // Going back clears images and error but keeps courses, so the course list
                        // shows again without reloading.
                        TextButton(onClick = { selectedCourse = null; images = emptyList(); error = "" }) { Text("◀ Zurück", color = primaryYellow) }
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text("Schließen", color = textGray) }
                }
                Text(
                    if (selectedCourse == null) "Diagramm wählen · $profession" else selectedCourse?.name ?: "",
                    color = textWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(12.dp))

                // The branch order sets priority: loading, then error, then the course list, then
                // the grid. A non-empty error therefore hides the grid even when a course is
                // selected.
                when {
                    loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = primaryYellow) }
                    error.isNotEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text(error, color = textGray, fontSize = 14.sp) }
                    selectedCourse == null -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(courses) { course ->
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { loadImages(course) },
                                shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = darkBackground)
                            ) { Text(course.name, modifier = Modifier.padding(14.dp), color = textWhite, fontSize = 14.sp) }
                        }
                    }
                    else -> LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize()) {
                        // The grid has two fixed columns, and each cell is a 150 dp card that
                        // reports its URL on click.
                        items(images) { url ->
                            Card(
                                modifier = Modifier.padding(6.dp).fillMaxWidth().height(150.dp).clickable { onPick(url) },
                                shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = darkBackground)
                            ) {
                                // ContentScale.Fit shows the whole diagram inside the card, with
                                // no cropping.
                                AsyncImage(url, null, modifier = Modifier.fillMaxSize().padding(6.dp), contentScale = ContentScale.Fit)
                            }
                        }
                    }
                }
            }
        }
    }
}
