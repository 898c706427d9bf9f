/*
 * Shows a course's image collection in a full-screen dialog, and maps course names to the folder
 * that holds those images. galerieFolderFuer picks the folder, and BilderGalerieDialog takes it as
 * its key. The dialog fetches manifest.json from that folder on a background thread and keeps the
 * file names in a state that moves from loading to a list. The list drives a grid of thumbnails.
 * Tapping a thumbnail stores its index in a second state, which opens a lightbox dialog on top for
 * paging through the images one by one.
 */
package com.example.lernappk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Welcher Bilder-Ordner gehört zu einem Kurs?
 * Kurse mit "Werkvorschriften" im Namen → der Ordner "werkvorschriften". Liefert null, wenn es
 * für diesen Kurs keine Bildersammlung gibt.
 */
fun galerieFolderFuer(course: String): String? =
    when {
        // The match ignores case, so "Kurs Werkvorschriften 2" and "WERKVORSCHRIFTEN" both give
        // "werkvorschriften". Any other name falls through to null.
        course.contains("Werkvorschriften", ignoreCase = true) -> "werkvorschriften"
        else -> null
    }

/**
 * Zeigt die „Wichtigen Bilder" eines Kurses (aufgelistet in manifest.json im jeweiligen
 * Ordner unter uek-img/) als Vollbild-Dialog, mit Raster + Lightbox zum Durchblättern.
 */
@Composable
fun BilderGalerieDialog(folder: String, onClose: () -> Unit) {
    // The base ends with a slash, so both the manifest name and each file name from the manifest
    // are appended directly. Manifest entries are therefore paths relative to this folder.
    val base = "https://lernapp.example/app/uek-img/$folder/"
    // This state has three cases: null while loading, an empty list when nothing could be shown,
    // and a non-empty list of file names.
    val images = remember { mutableStateOf<List<String>?>(null) } // null = lädt
    // A value of -1 means no lightbox is open. Any other value is an index into the loaded list.
    val selected = remember { mutableStateOf(-1) }

    // The effect is keyed on folder, so it runs on first composition and runs again whenever a
    // different folder is passed in. Writing images.value afterwards triggers recomposition.
    LaunchedEffect(folder) {
        images.value = try {
            // The blocking URL read runs on the IO dispatcher. Only the finished list comes back
            // to assign the state.
            withContext(Dispatchers.IO) {
                val text = URL("${base}manifest.json").readBytes().toString(Charsets.UTF_8)
                // The manifest must be a JSON object with an "images" array. For example,
                // {"images":["a.jpg","b.jpg"]} yields the list ["a.jpg","b.jpg"], which becomes
                // the URLs base + "a.jpg" and so on.
                val arr = JSONObject(text).getJSONArray("images")
                (0 until arr.length()).map { arr.getString(it) }
            }
        } catch (e: Exception) {
            // Every exception ends up here, whether a network error, a missing "images" key or
            // malformed JSON. It becomes an empty list, which the UI shows the same way as an
            // empty manifest.
            emptyList()
        }
    }

    // The state is read once into a local val. This lets the null and isEmpty checks smart-cast
    // it, and both dialogs see the same snapshot during one composition.
    val list = images.value
    // Turning off the platform default width lets the column size itself as a fraction of the
    // window, 96% wide and 90% high.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.9f)
                .clip(RoundedCornerShape(18.dp))
                .background(MaterialTheme.colorScheme.background)
        ) {
            // Kopfzeile
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, end = 10.dp, top = 14.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight makes the title column take all the remaining width, which pushes the
                // close button to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "Wichtige Bilder",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    // The count comes straight from the manifest size, so an empty list reads "0
                    // Bilder". That case is never visible in practice, because the body then shows
                    // "Keine Bilder gefunden."
                    Text(
                        when {
                            list == null -> "lädt …"
                            else -> "${list.size} Bilder · antippen zum Vergrössern"
                        },
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                        fontSize = 12.sp
                    )
                }
                // The close button calls onClose, the same callback used when the dialog is
                // dismissed from outside.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(50))
                        .clickable { onClose() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "schliessen",
                        tint = MaterialTheme.colorScheme.onBackground
                    )
                }
            }

            when {
                // The branches follow the three image states: null shows loading, an empty list
                // shows the not-found text, and anything else shows the grid.
                list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Lädt …", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                }
                list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Keine Bilder gefunden.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                }
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(110.dp),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each tile loads base + file name, cropped to 4:3. A tap stores the tile's
                    // index, and that index opens the lightbox below.
                    items(list.size) { i ->
                        AsyncImage(
                            model = "$base${list[i]}",
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .aspectRatio(4f / 3f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFF0E1A22))
                                .clickable { selected.value = i }
                        )
                    }
                }
            }
        }
    }

    // Lightbox: einzelnes Bild vergrössert, mit Vor/Zurück zum Durchblättern.
    if (selected.value >= 0 && list != null && selected.value < list.size) {
        // The lightbox is a separate dialog composed after the gallery, so it appears over it. The
        // range check above keeps list[selected.value] valid. Every close path sets the index back
        // to -1, which removes this dialog.
        Dialog(
            onDismissRequest = { selected.value = -1 },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // The clickable backdrop closes the lightbox when tapped. The close button in the
            // corner does the same.
            Box(
                Modifier.fillMaxSize().background(Color(0xF0000000)).clickable { selected.value = -1 },
                contentAlignment = Alignment.Center
            ) {
                // The Fit scale shows the whole image inside 96% by 86% of the window, unlike the
                // cropped thumbnails in the grid.
                AsyncImage(
                    model = "$base${list[selected.value]}",
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.86f)
                )
                // Schliessen
                Box(
                    Modifier
                        .align(Alignment.TopEnd).padding(14.dp)
                        .size(44.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x22FFFFFF))
                        .clickable { selected.value = -1 },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Close, contentDescription = "schliessen", tint = Color.White)
                }
                // Vor / Zurück
                if (selected.value > 0) {
                    // The back arrow appears only when the index is above 0. With 3 images, index
                    // 0 shows only the next arrow and index 2 shows only the back arrow.
                    Box(
                        Modifier
                            .align(Alignment.CenterStart).padding(8.dp)
                            .size(48.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Color(0x22FFFFFF))
                            .clickable { selected.value = selected.value - 1 },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.KeyboardArrowLeft,
                            contentDescription = "zurück",
                            tint = Color.White,
                            modifier = Modifier.size(30.dp)
                        )
                    }
                }
                // The next arrow stops at the last index, size - 1. A single image therefore shows
                // neither arrow, so the index can never leave the list.
                if (selected.value < list.size - 1) {
                    Box(
                        Modifier
                            .align(Alignment.CenterEnd).padding(8.dp)
                            .size(48.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Color(0x22FFFFFF))
                            .clickable { selected.value = selected.value + 1 },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.KeyboardArrowRight,
                            contentDescription = "weiter",
                            tint = Color.White,
                            modifier = Modifier.size(30.dp)
                        )
                    }
                }
                // Zähler unten
                Text(
                    "${selected.value + 1} / ${list.size}",
                    color = Color(0xB3FFFFFF),
                    fontSize = 13.sp,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
                )
            }
        }
    }
}
