/*
 * Lists the apprenticeship years for the profession in SelectedProfession, followed by a fixed
 * exam-preparation entry. A tap stores the choice in SelectedYear.year and passes it to
 * onYearSelected; the exam entry uses 0. Admins see every year unlocked. Other users load an
 * "access" list once from their Firestore entitlements document, and a year unlocks only if that
 * list contains the key buildLehrjahrKey builds for the profession and year. Locked years ignore
 * taps and show a button that opens a web page, so the key format must match the strings stored in
 * entitlements.
 */
package com.example.lernappk.course

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.successGreen
import com.example.lernappk.ui.theme.teal
import com.example.lernappk.util.rememberIsAdmin
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * When onBack is null the back button is not shown; the onYearSelected callback always receives
 * the year already written to SelectedYear.year.
 */
@Composable
fun YearScreen(
    onYearSelected:(Int)->Unit,
    onBack:(()->Unit)? = null
){
    val auraColor = teal
    val auraAlpha = 0.12f
    // These are translucent variants of theme colours, used for secondary text, locked labels,
    // card borders and locked card fills.
    val onBackgroundMuted = MaterialTheme.colorScheme.onBackground.copy(alpha=0.55f)
    val onBackgroundFaint = MaterialTheme.colorScheme.onBackground.copy(alpha=0.38f)
    val surfaceHairline   = MaterialTheme.colorScheme.onBackground.copy(alpha=0.08f)
    val lockedFill        = MaterialTheme.colorScheme.surface.copy(alpha=0.5f)

    val context = LocalContext.current
    val currentUser = FirebaseAuth.getInstance().currentUser
    val currentUserEmail = currentUser?.email
    // isAdmin is read through .value both in the launch effect and in every year card, so cards
    // recompose when it changes.
    val isAdmin = rememberIsAdmin()
    // The list starts empty, so a non-admin sees every year locked until the Firestore read
    // succeeds.
    val userAccess = remember { mutableStateOf<List<String>>(emptyList()) }

    // Both flags match case-insensitively anywhere in the name, so "Elektroinstallateur EFZ"
    // counts as isElektro.
    val isElektro = SelectedProfession.profession.contains("Elektroinstallateur", ignoreCase = true)
    val isMontage = SelectedProfession.profession.contains("Montage", ignoreCase = true)
    // The exact name "Montage-Elektriker" takes the first branch and gets [1,2,3], even though it
    // also contains "Montage". Any other name with either word gets [1,2,3,4]. Any other
    // profession gets no year cards, only the exam entry.
    val showYears = when {
        SelectedProfession.profession == "Montage-Elektriker" -> listOf(1,2,3)
        isElektro || isMontage -> listOf(1,2,3,4)
        else -> emptyList()
    }

    // This runs once when the screen enters composition. It is keyed on Unit, so it is not
    // restarted if isAdmin changes later; admins skip the read because hasAccess is true for them
    // anyway.
    LaunchedEffect(Unit) {
        if (!isAdmin.value) {
            // With no signed-in user the effect returns early, so the access list stays empty and
            // every year stays locked.
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
            // The read path is users/<uid>/private/entitlements. Only a success listener is
            // attached, so a failed read leaves the list unchanged.
            FirebaseFirestore.getInstance()
                .collection("users").document(uid)
                .collection("private").document("entitlements")
                .get().addOnSuccessListener { doc ->
                    @Suppress("UNCHECKED_CAST")
                    val access = doc.get("access") as? List<String> ?: emptyList()
                    // A missing or non-list "access" field becomes an empty list. Writing the
                    // state triggers recomposition, and each card then re-evaluates hasAccess.
                    userAccess.value = access
                }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(MaterialTheme.colorScheme.background))
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header is a single list item, so it scrolls together with the cards.
            item {
                Column {
                    Spacer(Modifier.height(28.dp))
                    // The "Zurück" button appears only when the caller provides onBack.
                    if (onBack != null) {
                        TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp)) {
                            Text("← Zurück", color = onBackgroundMuted, fontSize = 13.sp)
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    Text(SelectedProfession.profession, color = auraColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    // The title shows "Lehrjahr wählen" for Elektro or Montage professions and
                    // "Qualifikationsverfahren" for the rest.
                    Text(
                        if (isElektro || isMontage) "Lehrjahr wählen" else "Qualifikationsverfahren",
                        color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.5).sp
                    )
                    Spacer(Modifier.height(28.dp))
                    // The "LEHRJAHRE" label is skipped when there are no year cards, so the header
                    // leads straight into the exam section.
                    if (showYears.isNotEmpty()) {
                        Text("LEHRJAHRE", color = onBackgroundFaint, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                        Spacer(Modifier.height(14.dp))
                    }
                }
            }

            // Cards are indexed into showYears, so index 0 shows year 1 and so on.
            items(showYears.size) { index ->
                val year = showYears[index]
                // hasAccess is recomputed on every recomposition. For "Montage-Elektriker" and
                // year 2, the key "montage_elektriker_2" must be in userAccess.
                val hasAccess = when {
                    isAdmin.value -> true
                    else -> {
                        userAccess.value.contains(buildLehrjahrKey(SelectedProfession.profession, year))
                    }
                }
                // A locked card's onClick does nothing. It is still clickable, so only the colours
                // tell the user it is locked.
                Card(
                    onClick = {
                        if (hasAccess) {
                            // The year is stored before the callback so the next screen can read
                            // SelectedYear.year.
                            SelectedYear.year = year
                            onYearSelected(year)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = if (hasAccess) MaterialTheme.colorScheme.surface else lockedFill),
                    border = BorderStroke(1.dp, surfaceHairline),
                ) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The accent bar uses the aura colour for unlocked years and the faint
                        // colour for locked ones.
                        Box(modifier = Modifier.width(3.dp).height(42.dp).background(if (hasAccess) auraColor else onBackgroundFaint, RoundedCornerShape(2.dp)))
                        Spacer(Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("$year. Lehrjahr", color = if (hasAccess) MaterialTheme.colorScheme.onSurface else onBackgroundFaint, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(3.dp))
                            Text(if (hasAccess) "Zugang erworben" else "Kein Zugang", color = if (hasAccess) successGreen else onBackgroundFaint, fontSize = 12.sp)
                        }
                        // Unlocked years show an arrow badge; locked years show the "Kaufen"
                        // button instead.
                        if (hasAccess) {
                            Box(modifier = Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                                Card(
                                    modifier = Modifier.fillMaxSize(),
                                    shape = RoundedCornerShape(50),
                                    colors = CardDefaults.cardColors(containerColor = auraColor.copy(alpha = auraAlpha)),
                                ) {
                                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                        Text("→", color = auraColor, fontSize = 14.sp)
                                    }
                                }
                            }
                        } else {
                            // This inner card has its own onClick. It starts an ACTION_VIEW intent
                            // from the composable's context, which opens the purchase page in a
                            // browser-capable app.
                            Card(
                                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example"))) },
                                shape = RoundedCornerShape(8.dp),
                                colors = CardDefaults.cardColors(containerColor = auraColor.copy(alpha = auraAlpha)),
                            ) {
                                Text("Kaufen", modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp), color = auraColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // The exam section is always shown, even when showYears is empty.
            item {
                Spacer(Modifier.height(8.dp))
                Text("QUALIFIKATIONSVERFAHREN", color = onBackgroundFaint, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Spacer(Modifier.height(10.dp))
            }

            item {
                // The exam card has no entitlement check. Year 0 marks it in both
                // SelectedYear.year and the callback.
                Card(
                    onClick = { SelectedYear.year = 0; onYearSelected(0) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    border = BorderStroke(1.dp, surfaceHairline),
                ) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.width(3.dp).height(42.dp).background(auraColor, RoundedCornerShape(2.dp)))
                        Spacer(Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("QV", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(3.dp))
                            Text("Prüfungsvorbereitung", color = onBackgroundMuted, fontSize = 12.sp)
                        }
                        Box(modifier = Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                            Card(
                                modifier = Modifier.fillMaxSize(),
                                shape = RoundedCornerShape(50),
                                colors = CardDefaults.cardColors(containerColor = auraColor.copy(alpha = auraAlpha)),
                            ) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Text("→", color = auraColor, fontSize = 14.sp)
                                }
                            }
                        }
                    }
                }
            }
            // This adds a last item so spacedBy inserts one more 10 dp gap below the exam card.
            item { Spacer(Modifier.height(1.dp)) }
        }
    }
}

/**
 * Entitlement key of a profession's year, "<professionId>_<year>".
 * Maps the profession to the id used in entitlement keys.
 * "Elektroinstallateur" is tested first, so a name containing both words
 * maps to "elektroinstallateur". Any other name is lowercased and has
 * spaces, '-' and '/' replaced by '_', e.g. "A-B/C D" becomes "a_b_c_d".
 * Entitlement keys have the form "<professionId>_<year>", e.g.
 * "montage_elektriker_2" for the second year of "Montage-Elektriker".
 */
fun buildLehrjahrKey(profession: String, year: Int): String {
    // Only the "Elektroinstallateur" and "Montage" branches match the professions YearScreen shows
    // years for; the lowercase fallback applies to every other name.
    val professionId = when {
        profession.contains("Elektroinstallateur", ignoreCase = true) -> "elektroinstallateur"
        // Every name containing "Montage" gets this same id, so all such professions share one set
        // of entitlement keys.
        profession.contains("Montage", ignoreCase = true) -> "montage_elektriker"
        else -> profession.lowercase()
            .replace(" ", "_").replace("-", "_").replace("/", "_")
    }
    // The year is appended as is. YearScreen only passes values from showYears, never 0, so no
    // "_0" key is looked up.
    return "${professionId}_${year}"
}
