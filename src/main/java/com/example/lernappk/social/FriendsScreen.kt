/*
 * Jetpack Compose screen for the friends feature: it shows the user's own shareable code, a field
 * to send a request by code, incoming requests with accept and decline, and the friend list with
 * live online and quiz status. Admins also get a privacy toggle. A one-time effect loads the
 * user's own name and photo from Firestore, plus the code and the hidden flag. A second effect,
 * keyed on `reload`, fetches requests and friends, and each accept, decline or remove callback
 * increments `reload` so both lists are fetched again. All other data access goes through
 * FriendsRepository callbacks that write into the remembered state below.
 */
package com.example.lernappk.social

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.example.lernappk.data.user.Presence
import com.example.lernappk.ui.components.PublicProfileDialog
import com.example.lernappk.ui.components.UserAvatar
import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.ErrorRed
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.util.rememberIsAdmin
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import java.util.Locale

/** Freunde: eigener Code, Anfragen akzeptieren/ablehnen, Freundesliste mit Live-
 *  Aktivität + Tap-to-Profil, Admin-Privat-Modus. */
@Composable
fun FriendsScreen(navController: NavController) {
    val colors = MaterialTheme.colorScheme
    val muted = colors.onBackground.copy(alpha = 0.55f)
    // Remembered so recomposition does not create a new repository; every callback on this screen
    // uses this one instance.
    val repo = remember { FriendsRepository() }
    val clipboard = LocalClipboardManager.current

    // meName and mePhoto are passed to sendRequest and accept. They stay empty until the Firestore
    // read below succeeds, so a request sent earlier carries blank values.
    var meName by remember { mutableStateOf("") }
    var mePhoto by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var input by remember { mutableStateOf("") }
    var feedback by remember { mutableStateOf("") }
    var requests by remember { mutableStateOf<List<FriendRequestRow>>(emptyList()) }
    var friends by remember { mutableStateOf<List<FriendRow>>(emptyList()) }
    // Starts true and is set false only inside the loadFriends callback. It is never set back to
    // true, so later reloads keep showing the previous list instead of the spinner.
    var loading by remember { mutableStateOf(true) }
    // A non-null uid shows PublicProfileDialog at the bottom; resetting it to null closes the
    // dialog.
    var profileUid by remember { mutableStateOf<String?>(null) }
    // Only a change in this value matters: each increment restarts the LaunchedEffect keyed on it.
    var reload by remember { mutableStateOf(0) }
    val isAdmin by rememberIsAdmin()
    var hidden by remember { mutableStateOf(false) }

    // Ich selbst (Name/Foto), Code, Private-Flag
    LaunchedEffect(Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // With no signed-in user the profile read is skipped and meName and mePhoto stay "".
        if (uid != null) {
            FirebaseFirestore.getInstance().collection("users").document(uid).get()
                .addOnSuccessListener {
                    meName = it.getString("name").orEmpty()
                    mePhoto = it.getString("photoUrl").orEmpty()
                }
        }
        // The code text shows "…" until this callback delivers a value.
        repo.ensureCode { code = it }
        repo.loadFriendsHidden { hidden = it }
    }

    // Anfragen + Freunde laden (nach jeder Aktion reload hochzählen)
    LaunchedEffect(reload) {
        repo.loadRequests { requests = it }
        repo.loadFriends {
            friends = it
            loading = false
        }
    }

    // Item order: a header item, one card per request, the friends heading, then one card per
    // friend.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(colors.background))
            .padding(horizontal = 20.dp),
        contentPadding = PaddingValues(vertical = 24.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                Text("←",
                    modifier = Modifier.clickable { navController.popBackStack() }.padding(end = 12.dp),
                    color = Teal, fontSize = 22.sp)
                Text("Freunde", color = colors.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))

            // Eigener Code + Teilen
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface)) {
                Column(Modifier.padding(16.dp)) {
                    Text("Dein Freunde-Code (zum Teilen):", color = muted, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically) {
                        // A blank code shows the "…" placeholder instead of an empty line.
                        Text(code.ifBlank { "…" }, color = Teal, fontSize = 24.sp,
                            fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
                        // The feedback text does not start with "✕", so it is shown in green below
                        // the input row.
                        OutlinedButton(onClick = {
                            clipboard.setText(AnnotatedString(code)); feedback = "Code kopiert!"
                        }) { Text("Kopieren", color = colors.onSurface, fontSize = 13.sp) }
                    }
                    // The privacy section is only shown to admins, although the hidden flag is
                    // loaded for every user in the first effect.
                    if (isAdmin) {
                        Spacer(Modifier.height(10.dp))
                        HorizontalDivider(color = colors.onBackground.copy(alpha = 0.08f))
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Privat-Modus", color = colors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    if (hidden) "Du bist unsichtbar — niemand kann dich anfragen."
                                    else "Andere können dir Anfragen senden.",
                                    color = muted, fontSize = 11.5.sp,
                                )
                            }
                            // Local state flips first, then the new value is passed to the
                            // repository. The label changes at once, without waiting for the
                            // write's result.
                            OutlinedButton(onClick = {
                                hidden = !hidden; repo.setFriendsHidden(hidden)
                            }) { Text(if (hidden) "Sichtbar werden" else "Verstecken", color = colors.onSurface, fontSize = 13.sp) }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // Code eingeben
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input, onValueChange = { if (it.length <= 6) input = it.uppercase(Locale.ROOT) },
                    placeholder = { Text("Freunde-Code hier…") },
                    modifier = Modifier.weight(1f), singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                )
                // Enabled for any non-blank input, including codes shorter than 6 characters;
                // validity is left to sendRequest. On success the field is cleared and the
                // recipient's name is shown. Errors are prefixed with "✕", which drives the colour
                // below.
                Button(
                    onClick = {
                        repo.sendRequest(input, meName, mePhoto,
                            onSuccess = { name -> feedback = "✓ Anfrage an $name gesendet!"; input = "" },
                            onError = { feedback = "✕ $it" })
                    },
                    enabled = input.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = Teal),
                ) { Text("Anfragen") }
            }
            // The colour comes from the prefix: "✕…" is ErrorRed and anything else is green. The
            // message stays until the next action overwrites it.
            if (feedback.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(feedback, color = if (feedback.startsWith("✕")) ErrorRed else Color(0xFF37D67A), fontSize = 13.sp)
            }

            // The requests heading and its count, e.g. "ANFRAGEN (2)", appear only when at least
            // one request exists.
            if (requests.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                Text("ANFRAGEN (${requests.size})", color = muted, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Spacer(Modifier.height(8.dp))
            }
        }

        // Index-based items read from the current requests list; a reload replaces the whole list
        // and recomposes these rows.
        items(requests.size) { idx ->
            val r = requests[idx]
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = colors.surface)) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(r.fromName, r.fromPhoto, 40.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // A blank sender name falls back to "Nutzer". The avatar still receives
                        // the raw, possibly blank name.
                        Text(r.fromName.ifBlank { "Nutzer" }, color = colors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("möchte dich als Freund", color = muted, fontSize = 12.sp)
                    }
                    // Accept needs the whole row plus the user's own name. Afterwards reload
                    // refetches both lists, so the request disappears and the new friend can
                    // appear.
                    Button(onClick = { repo.accept(r, meName) { reload++ } },
                        colors = ButtonDefaults.buttonColors(containerColor = Teal),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 14.dp, vertical = 6.dp)) { Text("Annehmen") }
                    Spacer(Modifier.width(6.dp))
                    // Decline needs only the request id, then triggers the same refetch.
                    OutlinedButton(onClick = { repo.decline(r.id) { reload++ } },
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 14.dp, vertical = 6.dp)) {
                        Text("✕", color = muted)
                    }
                }
            }
        }

        item {
            Spacer(Modifier.height(20.dp))
            // The count is appended only for a non-empty list, e.g. "MEINE FREUNDE (3)".
            Text("MEINE FREUNDE" + if (friends.isNotEmpty()) " (${friends.size})" else "",
                color = muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(8.dp))
            // The spinner shows until the first friends result arrives. The empty-state hint
            // appears only after loading has finished with no friends.
            if (loading) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Teal)
                }
            } else if (friends.isEmpty()) {
                Text("Noch keine Freunde — teile deinen Code oben. ", color = muted, fontSize = 13.sp)
            }
        }

        items(friends.size) { idx ->
            val f = friends[idx]
            // Presence.isOnline decides online from lastActive. inQuiz also needs a non-blank
            // activity, so an offline friend with a leftover activity still shows "Offline".
            // Example: online with activity "Mathe" gives "im Quiz: Mathe" in amber.
            val online = Presence.isOnline(f.lastActive)
            val inQuiz = online && f.activity.isNotBlank()
            val status = when {
                inQuiz -> "im Quiz: " + f.activity
                online -> "Online"
                else -> "Offline"
            }
            // The dot colour also tints the status text for online friends; offline text uses the
            // muted colour.
            val dot = when { inQuiz -> Color(0xFFE0A93B); online -> Color(0xFF37D67A); else -> Color(0xFF5B6F6A) }
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = colors.surface)) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Both the avatar and the name column set profileUid. "Entfernen" sits outside
                    // them, so tapping it never opens the profile.
                    Box(Modifier.clickable { profileUid = f.uid }, contentAlignment = Alignment.TopStart) {
                        UserAvatar(f.name, f.photoUrl, 42.dp)
                        // Status-Punkt
                        if (online) {
                            // The status dot is drawn only when the friend is online. Its 2dp
                            // surface-coloured border separates it from the avatar at the
                            // bottom-right corner.
                            Box(Modifier.size(12.dp).align(Alignment.BottomEnd).clip(CircleShape).background(dot)
                                .border(2.dp, colors.surface, CircleShape))
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f).clickable { profileUid = f.uid }) {
                        Text(f.name, color = colors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(status, color = if (online) dot else muted, fontSize = 12.sp)
                    }
                    // Removal is keyed by pairId, not the friend's uid, and runs on a single tap
                    // without confirmation; a reload follows on completion.
                    Text("Entfernen", modifier = Modifier.clickable { repo.removeFriend(f.pairId) { reload++ } }.padding(start = 8.dp), color = ErrorRed, fontSize = 13.sp)
                }
            }
        }
    }

    // Rendered outside the LazyColumn so it overlays the whole screen. The dismiss callback clears
    // profileUid, which hides it again.
    profileUid?.let { uid -> PublicProfileDialog(uid) { profileUid = null } }
}
