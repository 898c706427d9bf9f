package com.example.lernappk.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForwardIos
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.ColorLens
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.example.lernappk.BuildConfig
import com.example.lernappk.data.user.LevelSystem
import com.example.lernappk.data.user.Rank
import com.example.lernappk.data.user.RankRepository
import com.example.lernappk.data.user.RankSystem
import com.example.lernappk.navigation.Screen
import com.example.lernappk.social.FriendsRepository
import com.example.lernappk.ui.components.AvatarGeneratorDialog
import com.example.lernappk.ui.components.rememberCosmeticRingGradient
import com.example.lernappk.ui.theme.AuraState
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.util.rememberIsAdmin
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

// Dark text on light aura colours, white otherwise (relative luminance of the hex colour)
private fun readableOn(hex: String): Color = try {
    // parseColor throws for anything it cannot parse as a colour string. The catch below turns
    // that into plain white text instead of a crash.
    val c = android.graphics.Color.parseColor(hex)
    val lum = (
        0.2126f * (android.graphics.Color.red(c) / 255f) +
        0.7152f * (android.graphics.Color.green(c) / 255f) +
        0.0722f * (android.graphics.Color.blue(c) / 255f)
    )
    // This is a weighted sum of the raw 0–1 channels, without gamma linearisation. Example:
    // #FFD700 gives 0.2126·1 + 0.7152·0.843 + 0 ≈ 0.82, which is above 0.6, so the text is dark.
    // #FF0000 gives only 0.21, so the text is white.
    if (lum > 0.6f) Color(0xFF0B1320) else Color.White
} catch (e: Throwable) {
    // Throwable is caught, not just IllegalArgumentException, so any failure while parsing falls
    // back to white.
    Color.White
}

@Composable
fun ProfileScreen(navController: NavHostController) {
    val scheme = MaterialTheme.colorScheme
    val Teal = com.example.lernappk.ui.theme.Teal
    val mutedText = scheme.onBackground.copy(alpha = 0.55f)
    val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()

    val appCtx = LocalContext.current
    // The key "last_shown_tier" is not tied to a uid, so every account signed in on this device
    // shares one baseline.
    val rankPrefs: SharedPreferences =
        appCtx.getSharedPreferences("rank_progress", Context.MODE_PRIVATE)
    // A non-null value both triggers the rank-up Dialog and decides which rank it shows. Setting
    // it back to null closes the Dialog.
    var rankUpToShow by remember { mutableStateOf<Rank?>(null) }

    // Firestore-backed state
    var xp by remember { mutableStateOf(0) }
    // These defaults stay on screen until the user document loads. They also stay if the read
    // fails, because only success listeners are attached.
    var level by remember { mutableStateOf(1) }
    var userEmail by remember { mutableStateOf("") }
    var userName by remember { mutableStateOf("") }
    var achievementCount by remember { mutableStateOf(0) }

    // Name dialog
    var showNameDialog by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var nameMessage by remember { mutableStateOf("") }

    // Avatar state
    var photoUrl by remember { mutableStateOf("") }

    // Dialog states
    var showAvatarGenerator by remember { mutableStateOf(false) }
    var showAvatarDialog by remember { mutableStateOf(false) }
    var avatarPaidImages by remember { mutableStateOf(0) }

    // Equipped cosmetics from Firestore (IDs)
    var equippedRahmen by remember { mutableStateOf("") }
    var equippedAura by remember { mutableStateOf("") }
    var equippedTitel by remember { mutableStateOf("") }
    var ownedCosmeticsCount by remember { mutableStateOf(0) }

    // Load user + achievements once
    LaunchedEffect(auth.currentUser?.uid) {
        val uid = auth.currentUser?.uid ?: return@LaunchedEffect

        // The user read and the achievements read are started independently. Either may finish
        // first, and each writes only its own state.
        db.collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                xp = (doc.getLong("xp") ?: 0L).toInt()
                // Level is read as stored in the document, not derived from xp. The rank-up check
                // below uses this level, while the header rank is resolved from xp.
                level = (doc.getLong("level") ?: 1L).toInt()
                userEmail = doc.getString("email") ?: auth.currentUser?.email.orEmpty()
                userName = doc.getString("name") ?: ""
                photoUrl = doc.getString("photoUrl") ?: ""
                avatarPaidImages = (doc.getLong("avatarPaidImages") ?: 0L).toInt()

                // Equipped cosmetics from Firestore
                val equipped = doc["equipped"] as? Map<*, *>
                // A missing "equipped" map, or a value that is not a String, becomes "", which
                // means nothing equipped.
                equippedRahmen = equipped?.get("rahmen") as? String ?: ""
                equippedAura = equipped?.get("aura") as? String ?: ""
                equippedTitel = equipped?.get("titel") as? String ?: ""

                // Owned cosmetics (IDs)
                ownedCosmeticsCount = (doc["shopOwned"] as? List<*>)?.size ?: 0

                // Prefill the name field
                newName = userName

                // First open: store current rank; on a higher tier: show the new rank
                val currentRank = RankSystem.rankForLevel(level)
                // -1 is the sentinel for "no baseline stored yet". Real tiers are compared against
                // it only after this check.
                val storedTier = rankPrefs.getInt("last_shown_tier", -1)

                // On the first load no dialog is shown; the current tier just becomes the
                // baseline. The baseline only ever moves up. After a drop to a lower tier, the
                // dialog returns only once the old highest tier is exceeded.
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

        // The trophy count is the number of documents in the achievements subcollection. A failed
        // query leaves it at 0.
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
            Surface(shape = RoundedCornerShape(24.dp), color = scheme.surface) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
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
                    // This shows the stored level field, the same value the rank-up check used.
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
                    TextButton(onClick = { rankUpToShow = null }) { Text("OK", color = Teal) }
                }
            }
        }
    }

    // Name dialog
    if (showNameDialog) {
        // Confirming does not close the dialog. On success it stays open and shows "Gespeichert!";
        // a failed update shows no message.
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
                        // Input is trimmed before the blank check, so whitespace-only names are
                        // rejected and never written.
                        nameMessage = "Bitte gib einen Namen ein."
                        return@TextButton
                    }
                    db.collection("users").document(uid)
                        .update("name", trimmed)
                        .addOnSuccessListener {
                            // The local name changes only after Firestore accepts the update, so
                            // the header never shows an unsaved name.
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
                    Text("Später", color = mutedText)
                }
            },
            title = { Text("Dein Name", color = scheme.onSurface, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Any edit clears the last status message, so "Gespeichert!" or the error
                    // never sticks to changed text.
                    OutlinedTextField(
                        value = newName,
                        onValueChange = {
                            newName = it
                            nameMessage = ""
                        },
                        label = { Text("Name", color = mutedText) },
                        singleLine = true
                    )
                    if (nameMessage.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(nameMessage, color = scheme.onSurface, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(10.dp))
                    // The name dialog closes before the generator opens, so the two never stack.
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
        // avatarPaidImages is the value read at load. On save, only photoUrl is updated locally.
        AvatarGeneratorDialog(
            hasPhoto = photoUrl.isNotBlank(),
            avatarPaidImages = avatarPaidImages,
            maxPaidImages = 15,
            onAvatarSaved = { url ->
                photoUrl = url
                showAvatarGenerator = false
            },
            onDismiss = { showAvatarGenerator = false }
        )
    }

    // Avatar preview dialog
    if (showAvatarDialog) {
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
                    Text(
                        if (photoUrl.isBlank()) "Noch kein Profilbild" else "Profilbild gesetzt",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(10.dp))
                    // These are the raw equipped IDs, shown as stored; an empty ID prints as
                    // nothing.
                    Text("(Aura: $equippedAura – Rahmen: $equippedRahmen)")
                }
            }
        )
    }

    // Frequently used values
    val currentXp = xp
    // Progress, xp into the level and xp needed are all derived from xp. They do not use the
    // stored level field.
    val progress = LevelSystem.progressInCurrentLevel(currentXp)
    val into = LevelSystem.xpIntoCurrentLevel(currentXp)
    val needed = LevelSystem.xpNeededForCurrentLevel(currentXp)

    // Readable text color on first aura color
    val colors = AuraState.colors
    // Only the first aura colour decides the contrast. A null or empty list falls back to the
    // theme's onBackground.
    val auraTextColor = if (!colors.isNullOrEmpty()) readableOn(colors[0]) else scheme.onBackground

    // ADMIN ---------------------------------------------------------------
    val isAdmin by rememberIsAdmin()

    // PRIVATE ACC -------
    val isPrivate = remember { FriendsRepository().isPrivateAccount() }

    // Number of ranks loaded from the repository
    val rankCount = androidx.compose.runtime.remember { mutableStateOf(0) }

    // Keyed on Unit, so exactly one listener is registered per visit. onDispose removes it so it
    // does not outlive the screen.
    androidx.compose.runtime.DisposableEffect(Unit) {
        val reg = RankRepository.listenAll { list ->
            rankCount.value = list.size
        }
        onDispose { reg.remove() }
    }

    // ---------- UI ----------

    val screenBg = Modifier
        .fillMaxSize()
        .then(auraBannerLayer(scheme.background))
        .padding(horizontal = 20.dp)

    LazyColumn(
        modifier = screenBg,
        contentPadding = PaddingValues(vertical = 24.dp),
    ) {

        item {
            // An empty equippedRahmen is still passed through; the ring helper receives "" when no
            // frame is equipped.
            val ringGradient = rememberCosmeticRingGradient(equippedRahmen)
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Ring styled from the equipped frame
                com.example.lernappk.ui.components.CosmeticAvatarRing(
                    ringGradient = ringGradient,
                    size = 100.dp,
                    ringWidth = 3.dp
                ) {
                    // With no stored photo, a fixed default avatar URL is loaded instead.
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
                Spacer(Modifier.height(10.dp))

                // Name falls back to email, then to "Gast". Tapping the text opens the name
                // dialog.
                Text(
                    text = userName.ifBlank { userEmail.ifBlank { "Gast" } },
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = auraTextColor,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showNameDialog = true }
                )

                Spacer(Modifier.height(6.dp))
                // Resolved from xp, so this rank can differ from the level-based rank used for the
                // rank-up dialog if the two fields disagree.
                val meRank = RankRepository.resolveForXp(xp)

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
                        Icon(
                            imageVector = com.example.lernappk.ui.components.rankIcon(meRank.iconName),
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.align(Alignment.Center).size(12.dp)
                        )
                    }

                    Spacer(Modifier.width(6.dp))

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
                // The lambda form of progress reads the value at draw time.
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
                Text(
                    text = "$into / $needed XP",
                    style = MaterialTheme.typography.bodySmall,
                    color = mutedText,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )

                // SpaceBetween is used only when a left button exists; otherwise the settings
                // button is centred alone. If the user is both admin and private, only the admin
                // button appears.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (isAdmin || isPrivate) Arrangement.SpaceBetween else Arrangement.Center
                ) {
                    // Admin-only button at top-left
                    if (isAdmin) {
                        FilledTonalIconButton(
                            onClick = { navController.navigate("admin") },
                        ) {
                            Icon(Icons.Outlined.Shield, contentDescription = "Admin")
                        }
                    }
                    else if (isPrivate) {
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
                        Icon(
                            Icons.Outlined.Settings,
                            contentDescription = null,
                            modifier = Modifier.size(ButtonDefaults.IconSize)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Einstellungen", fontWeight = FontWeight.SemiBold)
                    }
                }
            }


            Spacer(Modifier.height(24.dp))

        }

        item {
            Text(
                "Deine Daten",
                style = MaterialTheme.typography.titleSmall,
                color = scheme.onBackground,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(12.dp))
        }

        item {
            // The trophy row has no onClick, so it is not clickable and shows no arrow.
            ProfileGlassRow(label = "Trophies:", value = "$achievementCount", icon = Icons.Outlined.EmojiEvents, showArrow = false)
            HorizontalDivider(color = scheme.onSurface.copy(alpha = 0.1f))
        }
        item {
            ProfileGlassRow(
                label = "Cosmetics:",
                value = "$ownedCosmeticsCount",
                icon = Icons.Outlined.ColorLens,
                onClick = { navController.navigate(Screen.Cosmetics.route) }
            )

            HorizontalDivider(color = scheme.onSurface.copy(alpha = 0.1f))
        }

        item {
            // --- Logout row with custom glass color ---
            val logoutBg = Color(0x4000FFF5) // Format: 0xAARRGGBB
            // signOut runs before navigation, so the login screen starts with no current user.
            ProfileGlassRow(
                label = "Abmelden",
                icon = Icons.AutoMirrored.Outlined.Logout,
                onClick = {
                    auth.signOut()
                    navController.navigate(Screen.Login.route) {
                        // popUpTo(0) with inclusive removes every destination, so Back cannot
                        // return to the profile after logout.
                        popUpTo(0) { inclusive = true }   // clears the whole backstack
                        launchSingleTop = true            // prevents creating duplicates
                    }
                },
                customBg = logoutBg,
                showArrow = false,
                textColor = Color(0xFFFF5252) // red text
            )
            HorizontalDivider(color = scheme.onSurface.copy(alpha = 0.1f))
        }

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
    val cs = MaterialTheme.colorScheme
    // The default background is surfaceVariant at 25% alpha; a customBg replaces it entirely.
    val bg = customBg ?: cs.surfaceVariant.copy(alpha = 0.25f)

    // Auto readable color if no custom textColor given
    val contentColor = textColor ?: if (bg.luminance() > 0.5f) cs.onSurface else Color.White

    // The order matters. clip comes before background so the fill gets rounded corners. clickable
    // comes after clip so the ripple is rounded too. padding comes last so the whole padded area
    // is tappable.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(14.dp))
        .background(bg)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = 16.dp, vertical = 14.dp)

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, contentDescription = null, tint = contentColor)

        // The weight takes the leftover width, which pushes the arrow to the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = contentColor
            )
            if (value != null) {
                Text(
                    text = value,
                    style = MaterialTheme.typography.labelMedium,
                    color = contentColor.copy(alpha = 0.8f)
                )
            }
        }

        if (showArrow) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowForwardIos,
                contentDescription = null,
                tint = contentColor.copy(alpha = 0.5f)
            )
        }
    }
}
