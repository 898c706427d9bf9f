/*
 * Builds the profile screen and a set of shared row, card and navigation pieces in Compose. When
 * the user id is known, ProfileScreen reads the user's Firestore document and achievements
 * subcollection and copies the fields into remembered state. It then renders a LazyColumn of
 * header, rank card, data rows and navigation sections from that state. Dialogs for rank-up, name
 * editing, avatar preview and avatar generation are driven by nullable or boolean state, and some
 * of them open one another. Two DisposableEffects keep live listeners, for pending friend requests
 * and for the rank list, and remove them on dispose. A SharedPreferences tier baseline decides
 * when the rank-up dialog appears.
 */
package com.example.lernappk.ui.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForwardIos
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.outlined.ColorLens
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.example.lernappk.BuildConfig
import com.example.lernappk.data.user.LevelSystem
import com.example.lernappk.data.user.Presence
import com.example.lernappk.data.user.Rank
import com.example.lernappk.data.user.RankRepository
import com.example.lernappk.data.user.RankSystem
import com.example.lernappk.navigation.Screen
import com.example.lernappk.shop.ShopCatalog
import com.example.lernappk.social.FriendsRepository
import com.example.lernappk.ui.components.AvatarGeneratorDialog
import com.example.lernappk.ui.components.RankBadge
import com.example.lernappk.ui.components.UserAvatar
import com.example.lernappk.ui.components.rememberCosmeticRingGradient
import com.example.lernappk.ui.navigation.Routes
import com.example.lernappk.ui.theme.AuraState
import com.example.lernappk.ui.theme.LocalThemeController
import com.example.lernappk.ui.theme.ThemeController
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.util.rememberIsAdmin
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

// Dark text on light aura colours, white otherwise (relative luminance of the hex colour)
private fun readableOn(hex: String): Color = try {
    // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; anything it cannot read throws
    // and lands in the catch below. The weights are applied directly to the 0..1 channel values.
    // For example, "#FFFFFF" gives 1.0, while "#808080" gives about 0.502 because the weights sum
    // to 1.
    val c = android.graphics.Color.parseColor(hex)
    val lum = (
        0.2126f * (android.graphics.Color.red(c) / 255f) +
        0.7152f * (android.graphics.Color.green(c) / 255f) +
        0.0722f * (android.graphics.Color.blue(c) / 255f)
    )
    // The cut-off is 0.6, so mid-grey at 0.502 still gets white text and only fairly light colours
    // switch to the dark navy.
    if (lum > 0.6f) Color(0xFF0B1320) else Color.White
} catch (e: Throwable) {
    // Any throwable, including parseColor's rejection of an unreadable string, yields white rather
    // than breaking composition.
    Color.White
}

/**
 * Owns all profile state. Values loaded from Firestore live in remembered MutableStates. xpState,
 * levelState, badgeState and requestCount are kept as state objects so they can be handed to
 * rankItem and KontoItem, which read `.value` themselves. Everything else is read through `by`
 * delegates in this function.
 */
@Composable
fun ProfileScreen(navController: NavHostController) {
    val scheme = MaterialTheme.colorScheme
    // Local alias for the theme's accent colour, used for buttons, the progress bar and dialog
    // actions throughout this function.
    val Teal = com.example.lernappk.ui.theme.Teal
    val mutedText = scheme.onBackground.copy(alpha = 0.55f)
    // Both Firebase handles are fetched on every recomposition. They are cheap accessors to the
    // default app instances, not new clients.
    val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()

    // The context is used both for the rank preferences and, further down, for starting the share
    // chooser in KontoItem.
    val appCtx = LocalContext.current
    // "rank_progress" holds a single key, "last_shown_tier", which is the highest rank tier the
    // user has already been shown. MODE_PRIVATE keeps it to this app.
    val rankPrefs: SharedPreferences =
        appCtx.getSharedPreferences("rank_progress", Context.MODE_PRIVATE)
    // A non-null rank here shows the rank-up Dialog. Both dismissing it and pressing OK set it
    // back to null.
    var rankUpToShow by remember { mutableStateOf<Rank?>(null) }

    // Firestore-backed state
    val xpState = remember { mutableStateOf(0) }
    // xp starts at 0 and level at 1 until the document arrives. The header's progress bar and the
    // rank card therefore briefly show those defaults.
    var xp by xpState
    // Same pattern as xpState: rankItem receives levelState itself and reads `.value`. The
    // delegate below is used for writes and for the rank-up dialog text.
    val levelState = remember { mutableStateOf(1) }
    var level by levelState
    var userEmail by remember { mutableStateOf("") }
    var userName by remember { mutableStateOf("") }
    // Holds the number of documents in users/{uid}/achievements, shown in the "Trophies" row.
    var achievementCount by remember { mutableStateOf(0) }
    // Quest badges (users.badges), shown on the rank card
    val badgeState = remember { mutableStateOf(0) }

    // Name dialog
    var showNameDialog by remember { mutableStateOf(false) }
    // Edit buffer for the name dialog. It is filled from the loaded name and only copied into
    // userName after Firestore accepts the update.
    var newName by remember { mutableStateOf("") }
    // Feedback line in the name dialog. Typing, dismissing or pressing "Später" clears it, and a
    // blank message hides it.
    var nameMessage by remember { mutableStateOf("") }

    // Avatar state
    var photoUrl by remember { mutableStateOf("") }

    // Dialog states
    var showAvatarGenerator by remember { mutableStateOf(false) }
    // Opens the simple preview dialog that appears when the avatar image is tapped.
    var showAvatarDialog by remember { mutableStateOf(false) }
    // Count read from the user document and passed as initialPaidImages to AvatarGeneratorDialog.
    // It is only set by the load below.
    var avatarPaidImages by remember { mutableStateOf(0) }

    // Equipped cosmetics from Firestore (IDs)
    var equippedRahmen by remember { mutableStateOf("") }
    // The three equipped values are shop item IDs, and "" means nothing is equipped. Rahmen feeds
    // the avatar ring, Titel the title pill, and Aura and Rahmen are both printed raw in the
    // avatar preview.
    var equippedAura by remember { mutableStateOf("") }
    var equippedTitel by remember { mutableStateOf("") }
    // Size of the users.shopOwned list. It drives the "Cosmetics" row and whether BelohnungenItem
    // shows the collection card.
    var ownedCosmeticsCount by remember { mutableStateOf(0) }

    // Load user + achievements once
    LaunchedEffect(auth.currentUser?.uid) {
        // The effect is keyed on the uid, so signing in as someone else restarts it. With no
        // signed-in user it ends at once and every field keeps its default.
        val uid = auth.currentUser?.uid ?: return@LaunchedEffect

        // Reads users/{uid} once; nothing here listens for later changes. All assignments run in
        // the success callback, so on failure the defaults simply remain. Missing numeric fields
        // fall back to 0, or to 1 for level.
        db.collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                xp = (doc.getLong("xp") ?: 0L).toInt()
                // Firestore numbers come back as Long and are narrowed with toInt. The default of
                // 1 matches the initial level state.
                level = (doc.getLong("level") ?: 1L).toInt()
                // A missing "email" field falls back to the auth account's email. With neither
                // present it becomes "", and the header then shows "Gast".
                userEmail = doc.getString("email") ?: auth.currentUser?.email.orEmpty()
                userName = doc.getString("name") ?: ""
                photoUrl = doc.getString("photoUrl") ?: ""
                avatarPaidImages = (doc.getLong("avatarPaidImages") ?: 0L).toInt()

                // Equipped cosmetics from Firestore
                val equipped = doc["equipped"] as? Map<*, *>
                // "equipped" is read as an untyped map. A missing map, a missing key or a
                // non-string value each give "", the same as nothing equipped.
                equippedRahmen = equipped?.get("rahmen") as? String ?: ""
                equippedAura = equipped?.get("aura") as? String ?: ""
                equippedTitel = equipped?.get("titel") as? String ?: ""

                // Only the length of the badges list is kept. A missing field or a non-list value
                // counts as 0.
                badgeState.value = (doc["badges"] as? List<*>)?.size ?: 0

                // Owned cosmetics (IDs)
                ownedCosmeticsCount = (doc["shopOwned"] as? List<*>)?.size ?: 0

                // Prefill the name field
                newName = userName

                // First open: store current rank; on a higher tier: show the new rank
                val currentRank = RankSystem.rankForLevel(level)
                // -1 is the sentinel for "never stored". Tiers are compared as integers, and the
                // one computed here comes from the freshly loaded level.
                val storedTier = rankPrefs.getInt("last_shown_tier", -1)

                // Example: with a stored tier of 2 and a current tier of 3, the dialog shows and
                // the baseline becomes 3. With a current tier of 2, nothing happens. A lower tier
                // also does nothing and leaves the baseline where it is, so a later climb back to
                // the stored tier shows no dialog.
                if (storedTier == -1) {
                    // First time you open the profile: just save your current rank as baseline
                    rankPrefs.edit().putInt("last_shown_tier", currentRank.tier).apply()
                } else if (currentRank.tier > storedTier) {
                    // You ranked up → show dialog with the new rank
                    rankUpToShow = currentRank

                    // Move the baseline up
                    rankPrefs.edit().putInt("last_shown_tier", currentRank.tier).apply()
                }
            }

        // A separate one-shot query runs independently of the user document. q.size() is the
        // number of achievement documents returned, and an empty subcollection gives 0.
        db.collection("users").document(uid)
            .collection("achievements")
            .get()
            .addOnSuccessListener { q ->
                achievementCount = q.size()
            }
    }

    // ---------- Rank Up dialog (shown over profile) ----------
    rankUpToShow?.let { r ->
        Dialog(onDismissRequest = { rankUpToShow = null }) {
            // The plain Dialog is filled with its own Surface because Dialog draws no background
            // or shape.
            Surface(shape = RoundedCornerShape(24.dp), color = scheme.surface) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The dialog shows the new rank's name, a coloured circle with the rank's
                    // icon, and the level that was just loaded.
                    Text("Rang-Up!", color = scheme.onSurface, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("Du bist aufgestiegen!", color = scheme.onSurface)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = r.displayName(),
                            color = scheme.onSurface,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.width(10.dp))
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .background(Color(r.colorHex), CircleShape)
                        ) {
                            Icon(
                                imageVector = com.example.lernappk.ui.components.rankIcon(r.iconName),
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.align(Alignment.Center).size(15.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // This reads the level delegate at the time the dialog renders, which is the
                    // level that triggered the rank-up.
                    Text(
                        text = "Level $level",
                        color = mutedText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = "Weiter so – der nächste Rang wartet!",
                        color = mutedText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(12.dp))
                    // Only clears the state. The baseline tier has already been saved when the
                    // dialog was triggered, so closing it does not bring it back.
                    TextButton(onClick = { rankUpToShow = null }) { Text("OK", color = Teal) }
                }
            }
        }
    }

    // Name dialog
    if (showNameDialog) {
        // Pressing "Speichern" does not close the dialog. It validates, writes and then shows a
        // message inside the dialog, and the user leaves with "Später" or by dismissing.
        AlertDialog(
            onDismissRequest = {
                showNameDialog = false
                nameMessage = ""
            },
            confirmButton = {
                TextButton(onClick = {
                    val uid = auth.currentUser?.uid ?: return@TextButton
                    val trimmed = newName.trim()
                    if (trimmed.isBlank()) {
                        // The input is trimmed before the check, so a name of only spaces counts
                        // as blank and is never written.
                        nameMessage = "Bitte gib einen Namen ein."
                        return@TextButton
                    }
                    db.collection("users").document(uid)
                        .update("name", trimmed)
                        .addOnSuccessListener {
                            // userName changes only in the success callback, so the header shows
                            // the stored name. If the update fails, nothing changes and no message
                            // appears.
                            userName = trimmed
                            nameMessage = "Gespeichert!"
                        }
                }) { Text("Speichern", color = Teal) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showNameDialog = false
                    nameMessage = ""
                }) {
                    // "Später" clears the message but keeps newName, so reopening the dialog shows
                    // the last typed text.
                    Text("Später", color = mutedText)
                }
            },
            title = { Text("Dein Name", color = scheme.onSurface, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Each keystroke clears the previous "Gespeichert!" or error text, so stale
                    // feedback never sits next to an edited name.
                    OutlinedTextField(
                        value = newName,
                        onValueChange = {
                            newName = it
                            nameMessage = ""
                        },
                        label = { Text("Name", color = mutedText) },
                        singleLine = true
                    )
                    // The spacer and text are added only when there is a message, so the dialog
                    // keeps its height while nothing needs saying.
                    if (nameMessage.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(nameMessage, color = scheme.onSurface, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(10.dp))
                    // Closing the name dialog in the same click as opening the generator means
                    // only one of the two dialogs is ever on screen.
                    TextButton(onClick = {
                        showNameDialog = false
                        showAvatarGenerator = true
                    }) { Text("Avatar erstellen", color = Teal) }
                }
            },
            containerColor = scheme.surface
        )
    }

    if (showAvatarGenerator) {
        // hasPhoto and the paid-image count come from the loaded state, and the paid limit is
        // fixed at 15 here. When a URL is saved, it only replaces the local photoUrl and closes
        // the generator; avatarPaidImages is not changed by this screen.
        AvatarGeneratorDialog(
            hasPhoto = photoUrl.isNotBlank(),
            initialPaidImages = avatarPaidImages,
            maxPaid = 15,
            onSaved = { url ->
                photoUrl = url
                showAvatarGenerator = false
            },
            onDismiss = { showAvatarGenerator = false }
        )
    }

    // Avatar preview dialog
    if (showAvatarDialog) {
        // Tapping the avatar shows this preview. "OK" just closes it, and the dismiss button
        // switches straight to the generator.
        AlertDialog(
            onDismissRequest = { showAvatarDialog = false },
            confirmButton = { TextButton(onClick = { showAvatarDialog = false }) { Text("OK") } },
            dismissButton = {
                TextButton(onClick = {
                    showAvatarDialog = false
                    showAvatarGenerator = true
                }) { Text("Neuen Avatar erstellen") }
            },
            title = { Text(userName.ifBlank { "Profil" }, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Only reports whether a photo URL is set; the image itself is not shown in
                    // this dialog.
                    Text(
                        if (photoUrl.isBlank()) "Noch kein Profilbild" else "Profilbild gesetzt",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(10.dp))
                    // Prints the equipped aura and frame IDs as stored, so both are empty when
                    // nothing is equipped.
                    Text("(Aura: $equippedAura – Rahmen: $equippedRahmen)")
                }
            }
        )
    }

    // Frequently used values
    val currentXp = xp
    // All three values are derived from XP, not from the stored level. The same three values are
    // passed to the rank card, so the header bar and the card always agree.
    val progress = LevelSystem.progressInCurrentLevel(currentXp)
    val into = LevelSystem.xpIntoCurrentLevel(currentXp)
    val needed = LevelSystem.xpNeededForCurrentLevel(currentXp)

    // Readable text color on first aura color
    val colors = AuraState.colors
    // Uses the first aura colour string, if AuraState has any, to pick header text that stays
    // legible over the aura banner. A null or empty list falls back to the theme's onBackground.
    val auraTextColor = if (!colors.isNullOrEmpty()) readableOn(colors[0]) else scheme.onBackground

    // ADMIN ---------------------------------------------------------------
    val isAdmin by rememberIsAdmin()

    // PRIVATE ACC -------
    val isPrivate = remember { FriendsRepository().isPrivateAccount() }

    // Pending friend requests, counted live for the Freunde card
    val requestCount = remember { mutableStateOf(0) }
    // Keyed on the uid, so a user change disposes the old friend-request listener and starts a new
    // one. The listener writes into requestCount, which KontoItem reads for the Freunde card.
    androidx.compose.runtime.DisposableEffect(auth.currentUser?.uid) { observeRequestCount(requestCount) }

    // Number of ranks loaded from the repository
    val rankCount = androidx.compose.runtime.remember { mutableStateOf(0) }

    // Keyed on Unit, so the rank listener starts once when the screen enters composition and is
    // removed when it leaves.
    androidx.compose.runtime.DisposableEffect(Unit) {
        // The callback stores only the size of the list it receives.
        val reg = RankRepository.listenAll { list ->
            rankCount.value = list.size
        }
        // Removing the registration stops further callbacks from writing into this screen's state
        // after it leaves.
        onDispose { reg.remove() }
    }

    // ---------- UI ----------

    val screenBg = Modifier
        .fillMaxSize()
        .then(auraBannerLayer(scheme.background))
        .padding(horizontal = 20.dp)

    // The aura banner layer is applied before the horizontal padding, so the banner fills the full
    // width while the content is inset by 20dp.
    LazyColumn(
        modifier = screenBg,
        contentPadding = PaddingValues(vertical = 24.dp),
    ) {

        // Header item: avatar, name, title pill, rank line, XP bar and the row of settings and
        // theme controls.
        item {
            // Derived from the equipped frame ID. An empty ID still goes through the helper, which
            // decides the ring for "no frame".
            val ringGradient = rememberCosmeticRingGradient(equippedRahmen)
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Avatar mit Kamera-Badge; ring styled from the equipped frame
                Box(contentAlignment = Alignment.BottomEnd) {
                    // The image is passed as the ring's content at 100dp with a 3dp ring.
                    com.example.lernappk.ui.components.CosmeticAvatarRing(
                        ringGradient = ringGradient,
                        size = 100.dp,
                        ringWidth = 3.dp
                    ) {
                        // A blank photoUrl loads a fixed default image instead. Clipping before
                        // clickable keeps the tap area round.
                        AsyncImage(
                            model = photoUrl.ifBlank { "https://lh3.googleusercontent.com/a/default-user" },
                            contentDescription = "Profilbild",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(CircleShape)
                                .clickable { showAvatarDialog = true }
                        )
                    }
                    // Kleines Kamera-Icon zum Ändern des Profilbilds
                    Box(
                        modifier = Modifier
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(Teal)
                            .clickable { showAvatarGenerator = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The camera badge sits at the bottom-end corner of the Box and skips the
                        // preview, opening the generator directly.
                        Icon(
                            imageVector = Icons.Default.PhotoCamera,
                            contentDescription = "Profilbild ändern",
                            modifier = Modifier.size(14.dp),
                            tint = Color.White,
                        )
                    }
                }
                // Vertical gap between the avatar and the name row.
                Spacer(Modifier.height(10.dp))

                // Name falls back to email, then to "Gast". Tapping the name or the edit icon
                // opens the name dialog.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showNameDialog = true },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Example: with the name blank and an email present, the email is shown; with
                    // both blank, the text is "Gast".
                    Text(
                        text = userName.ifBlank { userEmail.ifBlank { "Gast" } },
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = auraTextColor,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                    // The edit icon uses the aura-derived text colour at 70% alpha so it matches
                    // the name beside it.
                    Spacer(Modifier.width(6.dp))
                    // This icon has no click handler of its own; the click belongs to the whole
                    // Row.
                    ProfileEditIcon(auraTextColor.copy(alpha = 0.7f))
                }
                // A blank id skips the catalog lookup. Both a blank id and an id that ShopCatalog
                // does not resolve leave currentItem null, which hides the title pill.
                val currentItem = equippedTitel.takeIf { it.isNotBlank() }?.let { ShopCatalog.byId(it) }
                // The pill is skipped entirely when no title is equipped, so the spacing below the
                // name stays the same.
                if (currentItem != null) {
                    // The pill's fill is the item colour at 15% alpha, and the text uses the same
                    // colour at full strength; an unreadable colour falls back to teal.
                    val itemColor = parseColorOrFallback(Teal, currentItem.color ?: "")
                    Box(
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(itemColor.copy(alpha = 0.15f))
                            .padding(horizontal = 10.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The title name is wrapped in German-style quotes.
                        Text(
                            text = "„${currentItem.name}\"",
                            color = itemColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // Gap between the name block and the rank line.
                Spacer(Modifier.height(6.dp))
                // The header rank is resolved from XP through RankRepository. The rank card below
                // resolves its rank from the level through RankSystem, so the two lookups are
                // independent.
                val meRank = RankRepository.resolveForXp(xp)

                // One line holding a small coloured circle with the rank icon, followed by the
                // rank name.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Rank icon first, then the rank name on the same line
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .background(Color(meRank.colorHex), CircleShape)
                    ) {
                        // The icon is always tinted white on top of the rank's own colour.
                        Icon(
                            imageVector = com.example.lernappk.ui.components.rankIcon(meRank.iconName),
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.align(Alignment.Center).size(12.dp)
                        )
                    }

                    Spacer(Modifier.width(6.dp))

                    // The text is aligned vertically within the row to match the 20dp circle.
                    Text(
                        text = meRank.displayName(),
                        color = scheme.onBackground,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                    )
                }

                // XP progress bar
                Spacer(Modifier.height(4.dp))
                // progress is passed as a lambda, which this Material 3 overload expects. The bar
                // takes 60% of the width and has pill-shaped ends from the 50% corner radius.
                LinearProgressIndicator(
                    progress = { progress },
                    color = Teal,
                    trackColor = Teal.copy(alpha = 0.15f),
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(10.dp)
                        .clip(RoundedCornerShape(50))
                )
                Spacer(Modifier.height(6.dp))
                // Example: 40 into a level that needs 100 reads "40 / 100 XP".
                Text(
                    text = "$into / $needed XP",
                    style = MaterialTheme.typography.bodySmall,
                    color = mutedText,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )

                // With a left-hand button present, SpaceBetween spreads the three children.
                // Without one, only settings and the theme toggle remain and are centred together.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (isAdmin || isPrivate) Arrangement.SpaceBetween else Arrangement.Center
                ) {
                    // Admin-only button at top-left
                    if (isAdmin) {
                        // Admin takes precedence: an admin with a private account sees the shield
                        // button and no request shortcut here.
                        FilledTonalIconButton(
                            onClick = { navController.navigate("admin") },
                        ) {
                            Icon(Icons.Outlined.Shield, contentDescription = "Admin")
                        }
                    }
                    else if (isPrivate) {
                        // Shown only for private accounts that are not admin. It opens the friend
                        // requests route from Screen.
                        FilledTonalIconButton(
                            onClick = { navController.navigate(Screen.FriendRequests.route) },
                        ) {
                            Icon(Icons.Outlined.PeopleOutline, contentDescription = "Anfragen")
                        }
                    }
                    // === zentrierter Button ===
                    Button(
                        onClick = { navController.navigate("settings") },
                        shape = RoundedCornerShape(22.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = com.example.lernappk.ui.theme.Teal.copy(alpha = 0.1f),
                            contentColor = com.example.lernappk.ui.theme.Teal
                        ),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                        border = BorderStroke(1.dp, com.example.lernappk.ui.theme.Teal.copy(alpha = 0.6f))
                    ) {
                        // The icon is sized to ButtonDefaults.IconSize so it lines up with the
                        // button text.
                        Icon(
                            Icons.Outlined.Settings,
                            contentDescription = null,
                            modifier = Modifier.size(ButtonDefaults.IconSize)
                        )
                        // Gap between the settings icon and its label.
                        Spacer(Modifier.width(8.dp))
                        // This button and navigateToSettings both use the "settings" route string.
                        Text("Einstellungen", fontWeight = FontWeight.SemiBold)
                    }
                    // App‑Theme wechseln (Hell/Dunkel)
                    val themeController = LocalThemeController.current
                    // toggleTheme does nothing when no ThemeController is provided, so the button
                    // then only shows its label.
                    TextButton(
                        onClick = { toggleTheme(themeController) },
                        contentPadding = PaddingValues(horizontal = 6.dp),
                    ) {
                        // Both vals are declared without a value and assigned exactly once in
                        // every branch of the when below, which Kotlin requires before they are
                        // read.
                        val themeIcon: String
                        val themeLabel: String
                        // The label names the current theme; without a controller (no theme
                        // source) it reads "System".
                        when (themeController?.isDark?.value) {
                            // isDark false means light is active, so the label reads "Hell" with a
                            // moon glyph.
                            false -> {
                                themeIcon = "🌙"
                                themeLabel = "Hell"
                            }
                            // isDark true means dark is active, so the label reads "Dunkel".
                            true -> {
                                themeIcon = "🍃"
                                themeLabel = "Dunkel"
                            }
                            else -> {
                                // A null controller or a null isDark lands here.
                                themeIcon = "☀️"
                                themeLabel = "System"
                            }
                        }
                        // Glyph and label are joined with a single space.
                        Text(
                            text = "$themeIcon $themeLabel",
                            fontSize = 12.sp,
                            color = mutedText,
                        )
                    }
                }
            }


            // Spacer inside the same header item, separating it from the rank card.
            Spacer(Modifier.height(24.dp))

        }

        // Rank card; tapping it opens the rank screen
        item { rankItem(navController, scheme, levelState, xpState, badgeState, progress, into, needed) }

        item {
            // Heading for the two count rows that follow.
            Text(
                "Deine Daten",
                style = MaterialTheme.typography.titleSmall,
                color = scheme.onBackground,
                fontWeight = FontWeight.SemiBold
            )
            // Gap below the heading, inside the same item.
            Spacer(Modifier.height(12.dp))
        }

        item {
            // The row has no onClick, so it is not clickable. showArrow false matches what the
            // default would give anyway.
            ProfileGlassRow(label = "Trophies:", value = "$achievementCount", icon = Icons.Outlined.EmojiEvents, showArrow = false)
            // Each data row is followed by a faint divider in its own item.
            HorizontalDivider(color = scheme.onSurface.copy(alpha = 0.1f))
        }
        item {
            // Passing onClick makes showArrow default to true, so this row shows the forward
            // arrow.
            ProfileGlassRow(
                label = "Cosmetics:",
                value = "$ownedCosmeticsCount",
                icon = Icons.Outlined.ColorLens,
                onClick = { navController.navigate(Screen.Cosmetics.route) }
            )

            // Faint divider below the Cosmetics row.
            HorizontalDivider(color = scheme.onSurface.copy(alpha = 0.1f))
        }

        // Gap between the data rows and the navigation sections.
        item { Spacer(Modifier.height(24.dp)) }
        // These three are LazyListScope extensions that each add one item, so their call order is
        // the order the sections appear on screen.
        LernenItem(navController)
        BelohnungenItem(navController, ownedCosmeticsCount)
        // isGuest is evaluated when this list is built from the current auth state. A signed-out
        // user gets no Freunde card.
        KontoItem(navController, auth.currentUser == null, auth, appCtx, scheme, requestCount, Teal, isAdmin)

        // Logout row, styled apart from the other rows.
        item {
            // --- Logout row with custom glass color ---
            val logoutBg = Color(0x4000FFF5) // Format: 0xAARRGGBB
            // The background alpha byte 0x40 is 64 of 255, roughly a quarter opacity. textColor
            // overrides the automatic contrast choice in ProfileGlassRow.
            ProfileGlassRow(
                label = "Abmelden",
                icon = Icons.AutoMirrored.Outlined.Logout,
                onClick = { logout(navController) },
                customBg = logoutBg,
                showArrow = false,
                textColor = Color(0xFFFF5252) // red text
            )
            // Divider below the logout row.
            HorizontalDivider(color = scheme.onSurface.copy(alpha = 0.1f))
        }

        // The 100dp spacer keeps the version text well below the last row when the list is
        // scrolled to the end.
        item {
            // Push the bottom section down with an empty spacer
            Spacer(Modifier.height(100.dp))

            // === Versionanzeige fixed at bottom ===
            Text(
                text = BuildConfig.VERSION_NAME,
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onBackground.copy(alpha = 0.5f),
                modifier = Modifier.fillMaxWidth(),
                textAlign =  androidx.compose.ui.text.style.TextAlign.Center)

        }
    }
}

/**
 * showArrow's default refers to onClick, which works because Kotlin default values may use earlier
 * parameters. Without customBg the background is surfaceVariant at 25% alpha. Without textColor,
 * icon and text are onSurface when that background's luminance is above 0.5 and white otherwise.
 */
@Composable
private fun ProfileGlassRow(
    label: String,
    icon: ImageVector,
    value: String? = null,
    onClick: (() -> Unit)? = null,
    showArrow: Boolean = (onClick != null),
    customBg: Color? = null,
    textColor: Color? = null  // custom text/icon color (auto if null)
) {
    // The fallback background and the dark text colour both come from the current theme.
    val cs = MaterialTheme.colorScheme
    val bg = customBg ?: cs.surfaceVariant.copy(alpha = 0.25f)

    // Auto readable color if no custom textColor given
    val contentColor = textColor ?: if (bg.luminance() > 0.5f) cs.onSurface else Color.White

    // clip comes before background and clickable, so both the fill and the ripple follow the 14dp
    // corners. Padding comes last, so the whole padded area reacts to taps.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(14.dp))
        .background(bg)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = 16.dp, vertical = 14.dp)

    // spacedBy adds 12dp between icon, text column and arrow.
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The leading icon shares contentColor with the label.
        Icon(icon, contentDescription = null, tint = contentColor)

        // weight(1f) lets the text column take the free width, which pushes the arrow to the end.
        Column(modifier = Modifier.weight(1f)) {
            // The label is always shown, in the full content colour.
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = contentColor
            )
            // Only null hides the second line; an empty string still adds an empty Text.
            if (value != null) {
                // The value is drawn at 80% of the content colour, below the label.
                Text(
                    text = value,
                    style = MaterialTheme.typography.labelMedium,
                    color = contentColor.copy(alpha = 0.8f)
                )
            }
        }

        // Arrow at the end, at half the content colour's strength.
        if (showArrow) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowForwardIos,
                contentDescription = null,
                tint = contentColor.copy(alpha = 0.5f)
            )
        }
    }
}

/**
 * Reads the count state. It is used by profileBadgeRow, so reads there subscribe that composable
 * to changes.
 */
private fun requestCountOf(countState: MutableState<Int>): Int {
    return countState.value
}

/**
 * Writes the count state. Each write recomposes every reader of it.
 */
private fun setRequestCount(
    countState: MutableState<Int>,
    count: Int
) {
    // Assigns the new count directly; equal values do not trigger recomposition.
    countState.value = count
}

// Listens for the pending friend request count and stops listening when the effect leaves.
private fun DisposableEffectScope.observeRequestCount(countState: MutableState<Int>): DisposableEffectResult {
    // Each run creates a new FriendsRepository. Every count it reports goes through
    // onRequestCountChanged into the shared state, which the Freunde card reads. The registration
    // is nullable and is only removed when present.
    val registration = FriendsRepository().listenRequestCount { count ->
        onRequestCountChanged(countState, count)
    }
    // Removing the registration when the effect leaves stops the listener from writing counts into
    // state the screen no longer shows. Each new run of the effect makes its own repository and
    // listener, so every one must be removed here. Signed out, there is no listener.
    return onDispose { registration?.remove() }
}

/**
 * Thin hop from the listener callback to setRequestCount.
 */
private fun onRequestCountChanged(
    countState: MutableState<Int>,
    count: Int
) {
    // Passes the count straight on without change.
    setRequestCount(countState, count)
}

// Content of the rank card: level, XP, badges, rank and progress to the next level
@Composable
private fun ColumnScope.RankCardContent(
    levelState: MutableState<Int>,
    xpState: MutableState<Int>,
    badgeState: MutableState<Int>,
    rank: Rank,
    prestige: Int,
    progress: Float,
    xpIntoLevel: Int,
    xpNeeded: Int,
    accentColor: Color,
    colorScheme: ColorScheme,
    outline: Color
) {
    // The level, XP and badge values are read with `.value` here, so this content recomposes when
    // ProfileScreen's states change after loading.
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // The heading uses the level state, while the bar below uses the XP-derived
                // progress passed in.
                Text(
                    text = "Level ${levelState.value}",
                    color = colorScheme.onSurface,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Example: 1200 XP and 3 badges give "1200 XP · 3 Abzeichen · ", followed by
                    // the rank text in the rank's colour.
                    Text(
                        text = "${xpState.value} XP · ${badgeState.value} Abzeichen · ",
                        color = outline,
                        fontSize = 13.sp,
                    )
                    // Prestige 2 appends " ·P2". Prestige 0 or lower shows only the rank name.
                    Text(
                        text = rank.name + if (prestige > 0) " ·P$prestige" else "",
                        color = rank.color,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge is drawn at 44dp and also receives the prestige.
                RankBadge(rank, false, 44.dp, prestige)
                Spacer(Modifier.width(8.dp))
                // The arrow shares accentColor with the progress bar below.
                Text(
                    text = "→",
                    color = accentColor,
                    fontSize = 18.sp,
                )
            }
        }
        // Gap between the header row and the progress section.
        Spacer(Modifier.height(16.dp))
        // XP bis nächstes Level
        Text(
            text = "Nächstes Level",
            color = outline,
            fontSize = 12.sp,
        )
        // Gap between the label and the bar.
        Spacer(Modifier.height(6.dp))
        // The track uses the background colour, so the unfilled part shows as a gap inside the
        // surface-coloured card.
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp),
            color = accentColor,
            trackColor  = colorScheme.background,
        )
        // Gap between the bar and the XP figures.
        Spacer(Modifier.height(4.dp))
        // Example: 40 into a level needing 100 reads "40 / 100 XP", the same figure as in the
        // header.
        Text(
            text = "$xpIntoLevel / $xpNeeded XP",
            color = outline,
            fontSize = 12.sp,
        )
    }
}

/**
 * Adds one item with three navigation cards, each going to a route given as a literal string.
 */
private fun LazyListScope.LernenItem(navController: NavHostController) {
    // All three cards share this single item, so they scroll as one block.
    item {
        // Section heading drawn by SectionLabel.
        SectionLabel("Lernen")
        Spacer(Modifier.height(10.dp))
        // The card titles and subtitles are fixed German strings.
        ProfileNavCard("Meine Kurse", "Freigeschaltete Bereiche öffnen",
            onClick = { navController.navigate("meinekurse") })
        Spacer(Modifier.height(10.dp))
        ProfileNavCard("Meine Dossiers", "Dossiers ansehen & bearbeiten",
            onClick = { navController.navigate("meine_dossiers") })
        Spacer(Modifier.height(10.dp))
        ProfileNavCard("ET-Aufgaben", "Eigene Schaltungen bauen & KI-Übungsaufgaben",
            onClick = { navController.navigate("et_aufgaben") })
        // Gap below the section before the next one.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * purchased is the owned-cosmetics count. Example: 0 hides the "Meine Sammlung" card, while 4
 * shows it with "4 gekaufte Items · Vitrine".
 */
private fun LazyListScope.BelohnungenItem(navController: NavHostController, purchased: Int) {
    item {
        SectionLabel("Belohnungen")
        Spacer(Modifier.height(10.dp))
        // The Quests card always shows, whatever is owned.
        ProfileNavCard("Quests", "Ziele erreichen — XP & Abzeichen verdienen",
            onClick = { navController.navigate("quests") })

        // The leading spacer sits inside the condition, so no empty gap is left when the card is
        // hidden.
        if (purchased > 0) {
            Spacer(Modifier.height(10.dp))
            ProfileNavCard("Meine Sammlung", "$purchased gekaufte Items · Vitrine",
                onClick = { navController.navigate("sammlung") })
        }
        Spacer(Modifier.height(10.dp))
        // The shop route comes from Routes, unlike the string routes above.
        ProfileNavCard("XP-Shop", "Münzen gegen Kunst, Rahmen, Banner & Titel",
            onClick = { navController.navigate(Routes.Shop.route) })
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Adds the account section. The statistics, share, support-button and settings cards always
 * appear. The Freunde card appears only for signed-in users, and the two admin cards only when
 * isAdmin is true.
 */
private fun LazyListScope.KontoItem(
    navController: NavHostController,
    isGuest: Boolean,
    auth: FirebaseAuth,
    context: Context,
    colorScheme: ColorScheme,
    pendingRequestsState: MutableState<Int>,
    accentColor: Color,
    isAdmin: Boolean
) {
    // The whole section is one list item.
    item {
        SectionLabel("Konto")
        Spacer(Modifier.height(10.dp))
        // The evaluation card uses navigateToStatistik.
        ProfileNavCard("Auswertung", "Leistung pro Fach & falsche Fragen",
            onClick = { navigateToStatistik(navController) })

        // Guests have no account to befriend, so the card and its spacer are skipped together.
        if (!isGuest) {
            Spacer(Modifier.height(10.dp))
            // Shared by the subtitle and the count badge, so both turn the same red.
            val red = Color(0xFFE03B3B)
            // Reading `.value` inside the item content means that only this item recomposes when
            // the live request count changes.
            val pendingRequests = pendingRequestsState.value
            // One request gives "1 neue Anfrage", three give "3 neue Anfragen". The subtitle turns
            // red only while at least one request is pending; otherwise null leaves the card's own
            // colour.
            ProfileNavCard(
                title = "Freunde",
                subtitle = if (pendingRequests > 0)
                    "$pendingRequests neue Anfrage" +
                            (if (pendingRequests > 1) "n" else "") + " – antippen zum Annehmen/Ablehnen"
                else "Freunde hinzufügen & online sehen",
                subtitleColor = if (pendingRequests > 0) red else null,
                trailing = { profileBadgeRow(red, accentColor, pendingRequestsState) },
                onClick = { navigateToFriends(navController) }
            )
        }

        // The share card's trailing lambda is its onClick.
        Spacer(Modifier.height(10.dp))
        // Starts a share chooser through shareApp, using the account and context passed in.
        ProfileNavCard("App weiterempfehlen",
            "WhatsApp, Instagram, TikTok, Mail …") { shareApp(auth, context) }

        // Admin cards use routes from Routes instead of string literals.
        if (isAdmin) {
            Spacer(Modifier.height(10.dp))
            // The admin area card goes through navigateToAdmin.
            ProfileNavCard("Admin-Bereich", "Fragen verwalten & hochladen",
                onClick = { navigateToAdmin(navController) })
            Spacer(Modifier.height(10.dp))
            // The reported-questions card goes through navigateToReports.
            ProfileNavCard("Gemeldete Fragen", "Von Nutzern gemeldete Fragen prüfen",
                onClick = { navigateToReports(navController) })
        }
        // The full-width button is styled with surface colours so it reads as a card.
        Spacer(Modifier.height(24.dp))
        // Both this button and the "Konto & Support" card below lead to the settings route.
        Button(onClick = { navigateToSettings(navController) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colorScheme.surface,
                contentColor = colorScheme.onSurface)) {
            // The mail icon is sized to 18dp beside the button text.
            Icon(Icons.Default.Email, contentDescription = null,
                modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Neue Frage / Support & Bug melden", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        // Second way into the settings route, with its own subtitle.
        ProfileNavCard("Konto & Support",
            "Einstellungen, Passwort, Bug melden") { navigateToSettings(navController) }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Route strings used here must match the destinations registered with the NavHost, or navigate
 * throws.
 */
fun navigateToStatistik(controller: NavHostController) = controller.navigate("statistik")

/**
 * Navigates to the "freunde" route.
 */
fun navigateToFriends(controller: NavHostController) = controller.navigate("freunde")

/**
 * Reads the count through requestCountOf, so this composable recomposes on every change. Example:
 * 0 shows only the arrow; 7 shows "7"; 12 shows "9+" in the red circle.
 */
@Composable
fun profileBadgeRow(badgeColor: Color, arrowColor: Color, count: MutableState<Int>) {
    // Badge links vom Pfeil
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Kreis mit der Anzahl, wenn sie grösser als 0 ist
        if (requestCountOf(count) > 0) {
            // The circle is drawn in the badge colour; with three pending requests, a red "3"
            // appears before the arrow.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(badgeColor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Counts above 9 are capped as "9+" so the text fits the 22dp circle.
                Text(
                    // ab 10 als "9+" anzeigen
                    text = if (requestCountOf(count) > 9) "9+" else requestCountOf(count).toString(),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // The gap between badge and arrow exists only while the badge is shown.
            Spacer(Modifier.width(10.dp))
        }

        // The arrow always shows, in the accent colour passed in.
        Text("\u2192", color = arrowColor, fontSize = 18.sp)
    }
}

/**
 * Builds a plain-text ACTION_SEND intent and wraps it in a chooser, so the user picks the target
 * app.
 */
fun shareApp(auth: FirebaseAuth, context: Context) {
    // A signed-out user gives an empty uid, and the shared text then ends with an empty referral
    // value.
    val uid = auth.currentUser?.uid ?: ""
    // The message text and the referral parameter are joined into one string.
    val link = "Lern smart für dein QV mit LernStrom! \nhttps://lernstrom.example/?ref=$uid"
    // The intent carries its subject and body as standard extras.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "LernStrom – Lern-App fürs QV")
        putExtra(Intent.EXTRA_TEXT, link)
    }

    // Started with the context passed in, which KontoItem takes from LocalContext.
    context.startActivity(
        Intent.createChooser(intent, "App weiterempfehlen")
    )
}

/**
 * Route taken from Routes.Admin.
 */
fun navigateToAdmin(controller: NavHostController) = controller.navigate(Routes.Admin.route)

/**
 * Route taken from Routes.Reports.
 */
fun navigateToReports(controller: NavHostController) = controller.navigate(Routes.Reports.route)

/**
 * Signs out before navigating, so the login screen starts with no current user.
 */
fun logout(controller: NavHostController) {
    // signOut runs before the navigation below.
    FirebaseAuth.getInstance().signOut()
    // The navigation options follow in the trailing lambda.
    controller.navigate(Screen.Login.route) {
        popUpTo(0) { inclusive = true }   // clears the whole backstack
        launchSingleTop = true            // prevents creating duplicates
    }
}

/**
 * Shares the "settings" route string with the header button.
 */
fun navigateToSettings(controller: NavHostController) = controller.navigate("settings")

/**
 * Small bold grey heading used above each navigation section.
 */
@Composable
private fun SectionLabel(text: String) {
    // The 55% alpha matches the muted text used elsewhere on the screen.
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
    )
}

/**
 * accentColor defaults to the theme primary and colours the left bar and the default arrow. A
 * non-null subtitleColor also makes the subtitle bold. A trailing composable replaces the arrow
 * entirely, and Card's onClick makes the whole card tappable.
 */
@Composable
fun ProfileNavCard(
    title: String,
    subtitle: String,
    accentColor: Color? = null,
    subtitleColor: Color? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Colours come from the current theme, read when this card composes.
    val scheme = MaterialTheme.colorScheme
    // The accent falls back to the theme's primary colour.
    val accent = accentColor ?: scheme.primary
    // Default subtitle colour: half-alpha onBackground.
    val defaultSub = scheme.onBackground.copy(alpha = 0.5f)
    // Every card fills the available width.
    val modifier = Modifier.fillMaxWidth()
    // Every card has 18dp corners.
    val shape = RoundedCornerShape(18.dp)
    // 4dp default elevation.
    val shadow = 4.dp
    // The card fill is the theme's surface colour.
    val colors = CardDefaults.cardColors(containerColor = scheme.surface)
    // onClick goes through the Card itself, so no separate clickable modifier is needed.
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        elevation = CardDefaults.cardElevation(defaultElevation = shadow),
        colors = colors,
    ) {
        // 16dp padding on all sides of the content.
        val rowMod = Modifier.fillMaxWidth().padding(16.dp)
        // The text block sits at the start and the trailing part at the end.
        val rowArr = Arrangement.SpaceBetween
        // Items are centred vertically in the row.
        val rowAlign = Alignment.CenterVertically
        // Titles are bold.
        val titleWeight = FontWeight.Bold
        // Title text size.
        val titleSize = 15.sp
        // Subtitle text size.
        val subSize = 12.sp
        // Size of the default arrow.
        val arrowSize = 18.sp
        // Positional arguments follow Row's order: modifier, then horizontal arrangement, then
        // vertical alignment.
        Row(rowMod, rowArr, rowAlign) {
            // weight(1f) gives the text block the free width, so long subtitles never push the
            // trailing part off the card.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Thin accent bar on the left edge
                Box(
                    modifier = Modifier
                        .size(3.dp, 42.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(accent),
                )
                // Gap between the accent bar and the text.
                Spacer(Modifier.width(14.dp))
                // Title above subtitle, aligned to the start.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The title always uses onSurface.
                    Text(title, color = scheme.onSurface, fontSize = titleSize, fontWeight = titleWeight)
                    // Example: the Freunde card passes red while requests are pending, giving a
                    // bold red subtitle; with null it is normal weight in the default grey.
                    Text(subtitle, color = subtitleColor ?: defaultSub, fontSize = subSize, fontWeight = if (subtitleColor != null) FontWeight.Bold else FontWeight.Normal)
                }
            }
            // With a trailing composable the default arrow is not drawn at all.
            if (trailing != null) trailing()
            else Text("→", color = accent, fontSize = arrowSize)
        }
    }
}

// ─────────────────────────────────────────────────────────────
// LEADERBOARD ROW
// ─────────────────────────────────────────────────────────────

@Composable
fun LeaderboardRow(entry: LeaderboardEntry, rankLabel: String, onClick: () -> Unit = {}) {
    // Highlights the current user's entry with a teal border and a 12% teal fill. Other entries
    // use the surface colour.
    val scheme = MaterialTheme.colorScheme
    // This uses the theme's lowercase teal value, a different reference from the Teal used in
    // ProfileScreen.
    val teal = com.example.lernappk.ui.theme.teal
    // Muted colour passed down for the level line and for other users' XP.
    val mutedC = scheme.onBackground.copy(alpha = 0.55f)
    // Fill used only for the current user's card.
    val hlBg = teal.copy(alpha = 0.12f)
    // Shared by the Card and the border so both have the same 14dp corners.
    val rowShape = RoundedCornerShape(14.dp)
    // Padding comes before clickable and border, so the 4dp vertical gap between rows is neither
    // clickable nor outlined. The border reuses rowShape so the outline follows the card's rounded
    // corners.
    val mod = Modifier.fillMaxWidth().padding(vertical = 4.dp)
        .clickable { onClick() }
        .then(
            if (entry.isCurrentUser) Modifier.border(1.5.dp, teal, rowShape)
            else Modifier
        )
    // The same highlight condition decides both the border and the fill.
    val cardColor = if (entry.isCurrentUser) hlBg else scheme.surface
    // The tap handler sits on the modifier, not on Card's onClick.
    Card(modifier = mod, shape = rowShape, colors = CardDefaults.cardColors(containerColor = cardColor)) {
        // Runs in the card's ColumnScope so the content can use column-scoped modifiers.
        LeaderboardRowCard(entry, teal, scheme, rankLabel, mutedC)
    }
}

/**
 * Looks up the entry's equipped title and aura in ShopCatalog; blank or missing IDs skip the
 * lookup. The aura's first colour tints a left-to-right gradient behind the row. An equipped title
 * replaces the level line under the name, and a resolved showcase trophy image appears before the
 * XP.
 */
@Composable
private fun ColumnScope.LeaderboardRowCard(
    entry: LeaderboardEntry,
    primary: Color,
    scheme: ColorScheme,
    rankLabel: String,
    mutedColor: Color
) {
    // A missing key, a blank ID or an ID that ShopCatalog does not resolve each leave titelItem
    // null, and the level is shown instead.
    val titelItem = entry.equipped["titel"]
        ?.takeIf { it.isNotBlank() }?.let { ShopCatalog.byId(it) }
    // Resolved the same way as the title. The aura's colours feed the background gradient.
    val auraItem = entry.equipped["aura"]
        ?.takeIf { it.isNotBlank() }?.let { ShopCatalog.byId(it) }
    // Only the first showcase entry is considered. Example: ["a", "b"] picks "a"; ["", "b"] and []
    // both fall back to equipped["pokal"]; if that is also blank or missing, showItem is null.
    val showItem = entry.pokalShowcase.firstOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: entry.equipped["pokal"]
        ?.takeIf { it.isNotBlank() }
    // An ID that is set but unknown to the catalog also gives null, and no trophy image is drawn.
    val showItemDef = showItem?.let { ShopCatalog.byId(it) }
    // The Box lets the gradient sit behind the row content.
    Box(modifier = Modifier.fillMaxWidth()) {
        // Aura-Hintergrund als horizontaler Verlauf
        if (auraItem != null && auraItem.colors.isNotEmpty()) {
            // matchParentSize sizes the gradient to the Box after the Row has measured, so the
            // gradient never changes the row's height.
            Box(modifier = Modifier
                .matchParentSize()
                .background(Brush.horizontalGradient(listOf(
                    this@LeaderboardRowCard.parseColorOrFallback(primary, auraItem.colors[0]).copy(alpha = 0.18f),
                    androidx.compose.ui.graphics.Color.Transparent
                )))
            )
        }
        // The content row sits above the gradient.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Linke Seite: Rang + Avatar + Name + Level + Titel
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fixed 32dp width keeps avatars and names aligned across rows, whatever the
                // label's length.
                Text(
                    rankLabel,
                    fontSize = 18.sp,
                    color = if (entry.isCurrentUser) primary else scheme.onSurface,
                    modifier = Modifier.width(32.dp)
                )
                // Gap between the rank label and the avatar.
                Spacer(Modifier.width(6.dp))
                // Missing frame or aura keys are passed as "", the same as nothing equipped.
                UserAvatar(name = entry.name, photoUrl = entry.photoUrl,
                    frame = entry.equipped["rahmen"] ?: "",
                    aura = entry.equipped["aura"] ?: "",
                    size = 36.dp)
                // Gap between the avatar and the name column.
                Spacer(Modifier.width(10.dp))
                // Name line above the title or level line.
                Column(verticalArrangement = Arrangement.Top) {
                    // Online dot followed by the name.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Online-Punkt: grün bei Aktivität in den letzten 90 s
                        val isOnline = Presence.isOnline(entry.lastActive)
                        // Green when Presence.isOnline accepts the entry's lastActive, red
                        // otherwise.
                        Box(modifier = Modifier.size(9.dp).clip(CircleShape)
                            .background(if (isOnline) androidx.compose.ui.graphics.Color(0xFF37D67A)
                                        else androidx.compose.ui.graphics.Color(0xFFFF5D6C)))
                        // Gap between the dot and the name.
                        Spacer(Modifier.width(6.dp))
                        // The current user's name gets a "(Du)" suffix, bold weight and the accent
                        // colour.
                        Text(
                            if (entry.isCurrentUser) "${entry.name} (Du)" else entry.name,
                            fontSize = 15.sp,
                            fontWeight = if (entry.isCurrentUser) FontWeight.Bold else FontWeight.Normal,
                            color = if (entry.isCurrentUser) primary else scheme.onSurface
                        )
                    }
                    // Only one of title and level is shown, never both.
                    if (titelItem != null) {
                        // The title colour comes from the item's colour string, with the accent as
                        // fallback when the string is null or unreadable.
                        Text("„${titelItem.name}\"",
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            color = this@LeaderboardRowCard.parseColorOrFallback(primary, titelItem.color ?: ""))
                    } else {
                        // The level line is used when no title resolves.
                        Text("Level ${entry.level}", fontSize = 12.sp, color = mutedColor)
                    }
                }
            }

            // Rechte Seite: Showcase-Pokal + XP
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The image model is built from the item through ShopCatalog's image and URL
                // helpers.
                if (showItemDef != null) {
                    // The trophy image is drawn at 22dp.
                    AsyncImage(
                        model = ShopCatalog.artUrl(ShopCatalog.pokalImg(showItemDef)),
                        contentDescription = showItemDef.name,
                        modifier = Modifier.size(22.dp)
                    )
                    // Gap between the trophy and the XP text.
                    Spacer(Modifier.width(8.dp))
                }
                // XP is shown as a raw number with an " XP" suffix, in the accent colour for the
                // current user.
                Text(
                    "${entry.xp} XP",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (entry.isCurrentUser) primary else mutedColor
                )
            }
        }
    }
}

/**
 * Internal so code elsewhere in the module can reuse the same edit glyph and its content
 * description.
 */
@Composable
internal fun ProfileEditIcon(color: Color) {
    // Drawn with the colour passed in by the caller.
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = "Profil bearbeiten",
        tint = color,
    )
}

/**
 * A null controller makes the toggle a no-op, which matches the "System" label shown in that case.
 */
private fun toggleTheme(controller: ThemeController?) {
    // The safe call skips toggle when no controller is present.
    controller?.toggle()
}

/** Rang-Karte; ein Klick öffnet die Rang-Ansicht. */
@Composable
internal fun rankItem(
    controller: NavHostController,
    scheme: ColorScheme,
    lvl: MutableState<Int>,
    xp: MutableState<Int>,
    badges: MutableState<Int>,
    progress: Float,
    xpIntoLevel: Int,
    xpNeeded: Int,
) {
    // The card's rank and prestige come from the level state, read during composition, so a loaded
    // level updates them.
    val rank = RankSystem.rankForLevel(lvl.value)
    // Prestige from the same level; 0 means no "·P" suffix on the card.
    val prestige = RankSystem.prestigeForLevel(lvl.value)
    // RankCardContent is a ColumnScope extension, so it can only be called inside Card's content
    // lambda. The clickable modifier makes the whole card open the rank route.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { controller.navigate(Routes.Rank.route) },
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.surface),
        content = { RankCardContent(lvl, xp, badges, rank, prestige, progress, xpIntoLevel, xpNeeded, com.example.lernappk.ui.theme.Teal, scheme, scheme.onSurface.copy(alpha = 0.55f)) },
    )
    // The spacer below the card is part of the same list item.
    Spacer(Modifier.height(24.dp))
}

// Parses a hex colour string, falling back to the given colour if it is not a valid colour.
private fun ColumnScope.parseColorOrFallback(fallback: Color, hex: String): Color {
    // runCatching turns parseColor's exception for an unreadable string into the fallback.
    // Example: "" or a string without a leading "#" returns the fallback. The ColumnScope receiver
    // is why callers in this file must be inside a Column or use a labelled this.
    return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrElse { fallback }
}
