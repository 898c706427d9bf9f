/*
 * Shows a modal profile card for userId, built from that user's document in the Firestore "users"
 * collection, with a friend-request button. A LaunchedEffect starts two one-shot reads. One puts
 * the viewed user's snapshot into user; the other puts the viewer's own name and photo into
 * meName/mePhoto, which go along with the request. Until the first read succeeds the card shows
 * only a loading text. After that, name, XP, level, rank, cosmetics and showcase are derived from
 * the snapshot on each recomposition. The local flags sending and feedback are set by the
 * request's callbacks.
 */
package com.example.lernappk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.example.lernappk.data.user.LevelSystem
import com.example.lernappk.data.user.RankSystem
import com.example.lernappk.shop.ShopCatalog
import com.example.lernappk.social.FriendsRepository
import com.example.lernappk.ui.theme.ErrorRed
import com.example.lernappk.ui.theme.Teal
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Öffentliches Profil eines Nutzers (aus Rangliste und Freundesliste): Name, Avatar, Level und
 * Rang, ausgerüstete Kosmetik, Vitrine und eine Freundschaftsanfrage.
 */
@Composable
fun PublicProfileDialog(userId: String, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val muted = cs.onSurface.copy(alpha = 0.55f)
    val db = FirebaseFirestore.getInstance()
    // This is null when nobody is signed in; then the own-profile read and the request button are
    // both skipped.
    val myUid = FirebaseAuth.getInstance().currentUser?.uid
    var user by remember { mutableStateOf<DocumentSnapshot?>(null) }
    var meName by remember { mutableStateOf("") }
    var mePhoto by remember { mutableStateOf("") }
    var feedback by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    // Keyed on userId, so showing the dialog for another user reloads. The listeners only write
    // state on success, so a failed read leaves the card on "Lädt …".
    LaunchedEffect(userId) {
        db.collection("users").document(userId).get().addOnSuccessListener { user = it }
        if (myUid != null) db.collection("users").document(myUid).get().addOnSuccessListener {
            meName = it.getString("name").orEmpty(); mePhoto = it.getString("photoUrl").orEmpty()
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = cs.surface)
        ) {
            Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                val d = user
                if (d == null) {
                    Text("Lädt …", color = muted)
                } else {
                    // A missing, empty or blank name all fall back to "Anonym".
                    val name = d.getString("name").takeIf { !it.isNullOrBlank() } ?: "Anonym"
                    // A missing xp counts as 0, and the stored Long is narrowed to Int.
                    val xp = (d.getLong("xp") ?: 0L).toInt()
                    // A stored level wins; only when the field is absent is it computed from xp
                    // through LevelSystem.levelForXp.
                    val level = d.getLong("level")?.toInt() ?: LevelSystem.levelForXp(xp)
                    val rank = RankSystem.rankForLevel(level)
                    // Keeps only entries whose value is a non-blank String, keyed by the map key's
                    // toString. For example {rahmen: "r1", aura: ""} becomes {rahmen=r1}. A
                    // missing or non-map field gives an empty map.
                    val equipped = (d.get("equipped") as? Map<*, *>)
                        ?.mapNotNull { (k, v) -> (v as? String)?.takeIf { it.isNotBlank() }?.let { k.toString() to it } }
                        ?.toMap() ?: emptyMap()
                    // Frame and aura ids are passed as stored, or null when that slot isn't
                    // equipped.
                    UserAvatar(name, d.getString("photoUrl"), 72.dp, frame = equipped["rahmen"], aura = equipped["aura"])
                    Spacer(Modifier.height(10.dp))
                    Text(name, color = cs.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // The title line appears only when the equipped title id resolves in
                    // ShopCatalog.
                    equipped["titel"]?.let { ShopCatalog.byId(it) }?.let { t ->
                        Text("„${t.name}\"", color = Teal, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RankBadge(rank, size = 40.dp, prestige = RankSystem.prestigeForLevel(level))
                        Spacer(Modifier.size(8.dp))
                        Column {
                            Text(rank.displayName(), color = rank.color, fontWeight = FontWeight.Bold)
                            Text("Level $level · $xp XP", color = muted, fontSize = 12.sp)
                        }
                    }

                    // Ausgerüstete Kosmetik (Name je Kategorie)
                    val items = ShopCatalog.CATS.mapNotNull { c -> equipped[c.key]?.let { ShopCatalog.byId(it) }?.let { c to it } }
                    // items follows the order of ShopCatalog.CATS and drops categories with no
                    // equipped id or an id the catalog doesn't know. The section is hidden when
                    // nothing remains.
                    if (items.isNotEmpty()) {
                        Spacer(Modifier.height(14.dp))
                        Text("AUSGERÜSTET", color = muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        items.forEach { (c, item) ->
                            Text("${c.label}: ${item.name}", color = cs.onSurface, fontSize = 13.sp)
                        }
                    }

                    // Vitrine: Pokale und Kunst
                    val showcase = listOf("pokalShowcase", "kunstShowcase").flatMap { f ->
                        (d.get(f) as? List<*>)?.filterIsInstance<String>()?.mapNotNull { ShopCatalog.byId(it) } ?: emptyList()
                    }
                    // Trophy ids come first, then art ids, each in stored order; entries that
                    // aren't strings and ids unknown to the catalog are dropped.
                    if (showcase.isNotEmpty()) {
                        Spacer(Modifier.height(14.dp))
                        Text("VITRINE", color = muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Items of category "pokal" get their image path from
                            // ShopCatalog.pokalImg. Other items use img, or an empty string when
                            // img is null. Either path goes through ShopCatalog.artUrl.
                            showcase.forEach { item ->
                                AsyncImage(
                                    model = ShopCatalog.artUrl(if (item.cat == "pokal") ShopCatalog.pokalImg(item) else item.img ?: ""),
                                    contentDescription = item.name,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFF0A0F1C))
                                )
                            }
                        }
                    }

                    // Only a signed-in viewer looking at someone else's profile gets the request
                    // button.
                    if (myUid != null && myUid != userId) {
                        Spacer(Modifier.height(16.dp))
                        // Setting sending disables the button until a callback resets it, so no
                        // second request can start while one is pending. meName and mePhoto are
                        // still empty if the viewer's own read hasn't finished yet.
                        Button(
                            onClick = {
                                sending = true
                                FriendsRepository().sendRequestByUid(userId, meName, mePhoto,
                                    onSuccess = { feedback = "✓ Anfrage an $name gesendet!"; sending = false },
                                    onError = { feedback = "✕ $it"; sending = false })
                            },
                            enabled = !sending,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Teal)
                        ) { Text("Freundschaftsanfrage senden") }
                        // The color follows the text's prefix: "✕" from onError shows in ErrorRed,
                        // anything else in Teal.
                        if (feedback.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(feedback, color = if (feedback.startsWith("✕")) ErrorRed else Teal, fontSize = 13.sp)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The close button shows in every state, including while loading.
                TextButton(onClick = onDismiss) { Text("Schliessen", color = muted) }
            }
        }
    }
}
