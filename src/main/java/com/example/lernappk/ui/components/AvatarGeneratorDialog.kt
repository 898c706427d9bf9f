/*
 * Builds a dialog that turns keywords, an optional AI-assist flag and an optional photo (picked
 * from storage or taken with the camera) into avatar previews, then saves the preview the user
 * taps. All state is held in remembered Compose state. AvatarRepository callbacks write their
 * results back into that state, which recomposes the dialog. The photo quota is counted locally,
 * starting from initialPaidImages and capped by maxPaid. When a photo is attached and the quota is
 * used up, generation is blocked. For the main avatar (kidId null), an attached photo can also be
 * submitted directly after a confirmation checkbox. Saving a preview, a published direct upload
 * and removing the picture all report through onSaved, with an empty string on removal.
 */
package com.example.lernappk.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.lernappk.data.user.AvatarRepository
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.teal
import java.io.ByteArrayOutputStream

/**
 * KI-Avatar-Dialog: erzeugt Vorschauen aus Stichworten oder aus einem Foto.
 * Ist das Foto-Kontingent aufgebraucht, kann beim Haupt-Avatar das Foto nach Bestaetigung
 * direkt als Profilbild zur Pruefung eingereicht werden.
 *
 * Alle Aufrufe laufen ueber [AvatarRepository].
 */
@Composable
fun AvatarGeneratorDialog(
    hasPhoto: Boolean,
    initialPaidImages: Int = 0,
    maxPaid: Int = 15,
    kidId: String? = null,
    onSaved: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val ss = MaterialTheme.colorScheme
    val dimText = ss.onBackground.copy(alpha = 0.55f)
    val context = LocalContext.current
    // Remembered so that one repository instance survives recomposition and is shared by every
    // action in this dialog.
    val repository = remember { AvatarRepository() }
    var keywords by remember { mutableStateOf("") }
    var aiAssist by remember { mutableStateOf(false) }          // true = Stichworte KI-ausbauen (gratis)
    var photoB64 by remember { mutableStateOf<String?>(null) }
    var photoMime by remember { mutableStateOf<String?>(null) }
    var photoPreview by remember { mutableStateOf<ImageBitmap?>(null) }
    var previews by remember { mutableStateOf<List<String>>(emptyList()) }
    var generating by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Only grows locally after photo generations and is not reloaded, so each time the dialog
    // opens it starts again from the caller's initialPaidImages.
    var photoUsed by remember { mutableStateOf(initialPaidImages) }

    // Echtfoto-Zustand.
    var iConfirm by remember { mutableStateOf(false) }
    // Stays true while the direct upload runs and disables its button together with saving and
    // realQueued.
    var realBusy by remember { mutableStateOf(false) }
    // Set when the server accepts the photo without publishing it. Once set, it keeps the
    // direct-upload button disabled for the rest of this dialog's life.
    var realQueued by remember { mutableStateOf(false) }

    // Clamped so the label never shows a negative count: with maxPaid 15 and photoUsed 17, 15 − 17
    // = −2 becomes 0.
    val photosLeft = (maxPaid - photoUsed).coerceAtLeast(0)
    // Only true while a photo is attached. Removing the photo clears it, so keyword-only
    // generation works again even with the quota at 0.
    val realPhotoOnly = photoB64 != null && photosLeft <= 0
    // A null kidId means the user's own avatar. This choice selects the save and remove calls and
    // whether the direct-upload section appears.
    val isMainAvatar = kidId == null

    // The picked content is read fully into memory and kept only as Base64 plus its MIME type.
    // These are the fields that generate and useRealPhoto send.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            try {
                // Falls back to JPEG when the resolver reports no type for the URI.
                val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                // If no stream can be opened, bytes is null and the previous photo state and error
                // stay unchanged.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes != null) {
                    photoB64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    photoMime = mime
                    // decodeByteArray returns null for data it cannot decode. The photo is then
                    // still attached and sent, just without a thumbnail.
                    photoPreview = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                    error = ""
                }
            } catch (_: Exception) {
                // Any read failure leaves the previously attached photo in place and only shows
                // this message.
                error = "Foto konnte nicht gelesen werden."
            }
        }
    }

    // TakePicturePreview delivers a small in-memory Bitmap, not a file. It is re-encoded as JPEG
    // at quality 85 so it reaches the repository in the same Base64 form as a picked photo.
    val takePhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap ->
        if (bitmap != null) {
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            photoB64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            photoMime = "image/jpeg"
            photoPreview = bitmap.asImageBitmap()
            error = ""
        }
    }

    // Runs one preview request and then clears generating from either callback. The photo quota is
    // checked here as well as through the button's enabled state.
    fun generate() {
        if (realPhotoOnly) { error = "Dein Foto-Kontingent ($maxPaid Karikaturen) ist aufgebraucht. Erstelle weiterhin gratis Avatare aus Stichworten (Foto entfernen)."; return }
        // Nur Generierungen mit Foto zaehlen gegen das Kontingent.
        val sentPhoto = photoB64 != null
        // Splits on whitespace runs and drops empty pieces, so blank input gives an empty list.
        // For example, "blau, Roboter  Neon" becomes ["blau,", "Roboter", "Neon"], with commas
        // kept inside words.
        val kw = keywords.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Clearing previews first hides the old tiles, so only the progress indicator shows while
        // the request runs.
        error = ""; generating = true; previews = emptyList()
        // Words beyond the tenth are dropped without notice. sentPhoto was captured before the
        // call, so three previews from a photo request add 3 to photoUsed even if the photo is
        // removed before the reply arrives.
        repository.generate(kw.take(10).joinToString(" "), aiAssist, photoB64, photoMime, kidId,
            onResult = { images ->
                previews = images
                if (images.isNotEmpty() && sentPhoto) photoUsed += images.size
                generating = false
            },
            onError = { msg -> error = msg; generating = false })
    }

    // Receives the preview's Base64 string itself and sends it to the kid or main-avatar save
    // call. While saving is true, preview taps, generation and direct upload are disabled.
    fun choose(previewId: String) {
        saving = true; error = ""
        if (kidId != null) {
            repository.saveKid(kidId, previewId,
                onSuccess = { url -> onSaved(url); saving = false },
                onError = { msg -> error = msg; saving = false })
        } else {
            repository.save(previewId,
                onSuccess = { url -> onSaved(url); saving = false },
                onError = { msg -> error = msg; saving = false })
        }
    }

    // The local copy of photoB64 gives a stable non-null value for the call. The checkbox is
    // checked here as well as in the button's enabled state.
    fun useRealPhoto() {
        val b64 = photoB64
        if (b64 == null || !iConfirm) return
        realBusy = true; error = ""; realQueued = false
        // A reply of "published" with a URL is passed to onSaved. Any other status, or a missing
        // URL, is shown as queued for review.
        repository.uploadRealAvatar(b64, photoMime,
            onResult = { status, url ->
                if (status == "published" && url != null) {
                    onSaved(url)
                } else {
                    realQueued = true; realBusy = false
                }
            },
            onError = { msg -> error = msg; realBusy = false })
    }

    // Dismissing only calls onDismiss. Requests already in flight still write into this state when
    // they finish.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = ss.surface)
        ) {
            // Scrolls because the direct-upload section, the previews and the error text together
            // can be taller than the screen.
            Column(modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState())) {
                Text("KI-Profilbild", color = ss.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(4.dp))
                Text("Bis zu 10 Wörter oder Farben — oder ein eigenes Foto, das die KI in einen stilisierten Avatar verwandelt. Das Foto wird nicht gespeichert oder angesehen.",
                    color = dimText, fontSize = 12.sp)
                Spacer(modifier = Modifier.height(6.dp))
                // With AI assist on, the quota line is replaced by a free-use notice. It turns red
                // only when the quota is exhausted and a photo is attached.
                Text(
                    if (aiAssist) "Gratis & unbegrenzt" else "Kontingent: $photosLeft/$maxPaid · für immer pro Account",
                    color = if (!aiAssist && realPhotoOnly) errorRed else teal,
                    fontSize = 12.5.sp, fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Input is not limited while typing. The ten-word cap is applied only in generate.
                OutlinedTextField(
                    value = keywords, onValueChange = { keywords = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("z. B. blau, Roboter, freundlich, Neon", color = dimText) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ss.onSurface, unfocusedTextColor = ss.onSurface,
                        focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        focusedBorderColor = teal, unfocusedBorderColor = ss.onBackground.copy(alpha = 0.1f)
                    )
                )
                Spacer(modifier = Modifier.height(8.dp))
                // KI-Hilfe: Stichworte von der KI ausbauen lassen.
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable { aiAssist = !aiAssist }) {
                    Checkbox(checked = aiAssist, onCheckedChange = { aiAssist = it },
                        colors = CheckboxDefaults.colors(checkedColor = teal))
                    Text(" KI-Hilfe — Stichworte ausbauen", color = ss.onSurface, fontSize = 13.sp)
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Opens the system content picker filtered to image MIME types.
                    OutlinedButton(onClick = { pickPhoto.launch("image/*") }, modifier = Modifier.weight(1f)) { Text("Foto", color = ss.onSurface, fontSize = 13.sp) }
                    // TakePicturePreview takes no input, so null is passed.
                    OutlinedButton(onClick = { takePhoto.launch(null) }, modifier = Modifier.weight(1f)) { Text("Kamera", color = ss.onSurface, fontSize = 13.sp) }
                    photoPreview?.let { Image(bitmap = it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))) }
                    // Clears all three photo fields together, which also resets realPhotoOnly and
                    // hides the direct-upload section.
                    if (photoB64 != null) TextButton(onClick = { photoB64 = null; photoMime = null; photoPreview = null }) { Text("Foto entfernen", color = dimText, fontSize = 12.sp) }
                }
                // Kid avatars only get this notice. The direct-upload section below exists only
                // for the main avatar.
                if (photoB64 != null && !isMainAvatar) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Das Foto wird von der KI in einen Avatar umgewandelt — echte Fotos können hier nicht direkt gesetzt werden.", color = ss.onSurface.copy(alpha = 0.55f), fontSize = 11.5.sp)
                }

                // Nur beim Haupt-Avatar: Foto nach Bestaetigung direkt als Profilbild einreichen.
                if (photoB64 != null && isMainAvatar) {
                    Spacer(modifier = Modifier.height(12.dp))
                    // Shown for every attached photo on the main avatar, whether or not the quota
                    // is used up.
                    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ss.onBackground.copy(alpha = 0.04f)).padding(12.dp)) {
                        Text("Echtes Foto direkt als Profilbild", color = ss.onSurface, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.clickable { iConfirm = !iConfirm }) {
                            Checkbox(checked = iConfirm, onCheckedChange = { iConfirm = it }, colors = CheckboxDefaults.colors(checkedColor = teal))
                            Text("Ich bestätige: Es ist mein eigenes Foto bzw. ich habe das Recht dazu, und es zeigt nichts Anstössiges. Das Bild wird vor dem Speichern geprüft. LernStrom übernimmt keine Gewähr/Haftung dafür, was mit diesem Bild geschieht.",
                                modifier = Modifier.padding(top = 12.dp), color = dimText, fontSize = 11.5.sp)
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // Needs the confirmation and is disabled while an upload, a save or a
                        // queued submission is active.
                        Button(onClick = { useRealPhoto() }, modifier = Modifier.fillMaxWidth(),
                            enabled = iConfirm && !realBusy && !saving && !realQueued,
                            colors = ButtonDefaults.buttonColors(containerColor = teal)) {
                            Text(if (realBusy) "Prüfe & speichere…" else "Echtes Foto verwenden", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                        if (realQueued) { Spacer(modifier = Modifier.height(8.dp)); Text("✓ Foto eingereicht. Es wird kurz geprüft und dann freigeschaltet — du musst nichts weiter tun.", color = teal, fontSize = 12.sp) }
                    }
                }

                if (error.isNotEmpty()) { Spacer(modifier = Modifier.height(10.dp)); Text(error, color = errorRed, fontSize = 13.sp) }
                Spacer(modifier = Modifier.height(14.dp))
                // Needs keywords or a photo. A blank, whitespace-only field counts as no keywords.
                Button(onClick = { generate() }, modifier = Modifier.fillMaxWidth(),
                    enabled = !generating && !saving && !realPhotoOnly && (keywords.isNotBlank() || photoB64 != null),
                    colors = ButtonDefaults.buttonColors(containerColor = teal)) {
                    // The first matching condition sets the label, so the progress text wins over
                    // the quota-full text.
                    Text(if (generating) "Erstelle Vorschauen…" else if (realPhotoOnly) "Foto-Kontingent voll" else if (previews.isNotEmpty()) "Neue Vorschauen" else "Vorschauen erstellen", color = Color.White, fontWeight = FontWeight.Bold)
                }
                if (generating) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = teal) }
                }
                if (previews.isNotEmpty() && !generating) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Tippe dein Bild an:", color = dimText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Each string is decoded once per distinct value. Strings that fail to
                        // decode are skipped, so the row can show fewer tiles than previews, with
                        // weight(1f) sharing the width equally among those shown.
                        previews.forEach { b64 ->
                            val bmp = remember(b64) { b64ToImageBitmap(b64) }
                            if (bmp != null) {
                                Image(bitmap = bmp, contentDescription = null, contentScale = ContentScale.Crop,
                                    modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(12.dp))
                                        .clickable(enabled = !saving) { choose(b64) })
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("Nichts dabei? Stichworte anpassen und „Neue Vorschauen\".", color = dimText, fontSize = 11.sp)
                }
                // Only offered when the caller reports an existing picture. On success, onSaved
                // receives an empty string, which distinguishes removal from a save.
                if (hasPhoto) {
                    Spacer(modifier = Modifier.height(10.dp))
                    TextButton(onClick = {
                        saving = true
                        val onSuccess = { onSaved(""); saving = false }
                        val onFailure = { msg: String -> error = msg; saving = false }
                        if (kidId != null) repository.removeKid(kidId, onSuccess, onFailure)
                        else repository.remove(onSuccess, onFailure)
                    }, content = ComposableSingletonsAvatarGeneratorDialogKt.removePictureLabel)
                }
                Spacer(modifier = Modifier.height(2.dp))
                // Dismisses without touching any state, so a queued or finished result stays as
                // the repository left it.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Schliessen", color = dimText) }
            }
        }
    }
}

/**
 * Base64.DEFAULT tolerates line breaks in the server's string. Malformed Base64 throws and yields
 * null, and bytes that are not an image also yield null, so callers simply skip that preview.
 */
private fun b64ToImageBitmap(b64: String): ImageBitmap? = try {
    val b = Base64.decode(b64, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(b, 0, b.size)?.asImageBitmap()
} catch (_: Exception) { null }
