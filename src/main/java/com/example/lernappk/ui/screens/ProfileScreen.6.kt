package com.example.lernappk.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.ui.navigation.Routes
import com.google.firebase.auth.FirebaseAuth

/**
 * Each section is a single lazy item, so its label and cards scroll as one block; the trailing 24
 * dp spacer separates it from the next section.
 */
private fun LazyListScope.LernenItem(navController: NavHostController) {
    item {
        SectionLabel("Lernen")
        Spacer(Modifier.height(10.dp))
        ProfileNavCard("Meine Kurse", "Freigeschaltete Bereiche öffnen",
            onClick = { navController.navigate("meinekurse") })
        Spacer(Modifier.height(10.dp))
        ProfileNavCard("Meine Dossiers", "Dossiers ansehen & bearbeiten",
            onClick = { navController.navigate("meine_dossiers") })
        Spacer(Modifier.height(10.dp))
        ProfileNavCard("ET-Aufgaben", "Eigene Schaltungen bauen & KI-Übungsaufgaben",
            onClick = { navController.navigate("et_aufgaben") })
        Spacer(Modifier.height(24.dp))
    }
}

private fun LazyListScope.BelohnungenItem(navController: NavHostController, purchased: Int) {
    item {
        SectionLabel("Belohnungen")
        Spacer(Modifier.height(10.dp))
        ProfileNavCard("Quests", "Ziele erreichen — XP & Abzeichen verdienen",
            onClick = { navController.navigate("quests") })

        // Zero or a negative count hides the collection card entirely, so the shop card follows
        // the quests card directly.
        if (purchased > 0) {
            Spacer(Modifier.height(10.dp))
            ProfileNavCard("Meine Sammlung", "$purchased gekaufte Items · Vitrine",
                onClick = { navController.navigate("sammlung") })
        }
        Spacer(Modifier.height(10.dp))
        ProfileNavCard("XP-Shop", "Münzen gegen Kunst, Rahmen, Banner & Titel",
            onClick = { navController.navigate(Routes.Shop.route) })
        Spacer(Modifier.height(24.dp))
    }
}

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
    item {
        SectionLabel("Konto")
        Spacer(Modifier.height(10.dp))
        ProfileNavCard("Auswertung", "Leistung pro Fach & falsche Fragen",
            onClick = { openEvaluation(navController) })

        // Guests never get the friends card or its request badge.
        if (!isGuest) {
            Spacer(Modifier.height(10.dp))
            val red = Color(0xFFE03B3B)
            // The state is read here during composition, so a change to the pending count
            // recomposes this item and updates subtitle, colour and badge together.
            val pendingRequests = pendingRequestsState.value
            // One request gives "1 neue Anfrage", three give "3 neue Anfragen". The title turns
            // red only while at least one request is pending; otherwise null leaves the card's own
            // colour.
            ProfileNavCard(
                title = "Freunde",
                subtitle = if (pendingRequests > 0)
                    "$pendingRequests neue Anfrage" +
                            (if (pendingRequests > 1) "n" else "") + " – antippen zum Annehmen/Ablehnen"
                else "Freunde hinzufügen & online sehen",
                titleColor = if (pendingRequests > 0) red else null,
                extra = { friendsBadge(red, accentColor, pendingRequestsState) },
                onClick = { openFriends(navController) }
            )
        }

        Spacer(Modifier.height(10.dp))
        ProfileNavCard("App weiterempfehlen",
            "WhatsApp, Instagram, TikTok, Mail …") { recommend(auth, context) }

        // Admin and reported-question cards appear only for admins, each with its own leading
        // spacer so the gaps stay even.
        if (isAdmin) {
            Spacer(Modifier.height(10.dp))
            ProfileNavCard("Admin-Bereich", "Fragen verwalten & hochladen",
                onClick = { openAdmin(navController) })
            Spacer(Modifier.height(10.dp))
            ProfileNavCard("Gemeldete Fragen", "Von Nutzern gemeldete Fragen prüfen",
                onClick = { openReported(navController) })
        }
        Spacer(Modifier.height(24.dp))
        Button(onClick = { openSupport(navController) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colorScheme.surface)) {
            // The icon carries no description because the button text beside it already names the
            // action.
            Icon(Icons.Default.Email, contentDescription = null,
                modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Neue Frage / Support & Bug melden", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        ProfileNavCard("Konto & Support",
            "Einstellungen, Passwort, Bug melden") { openAccountSupport(navController) }

        Spacer(Modifier.height(24.dp))
    }
}
