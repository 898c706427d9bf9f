package com.example.lernappk.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.ui.navigation.Routes
import com.google.firebase.auth.FirebaseAuth

fun navigateToStatistik(controller: NavHostController) = controller.navigate("statistik")

fun navigateToFriends(controller: NavHostController) = controller.navigate("freunde")

@Composable
fun profileBadgeRow(badgeColor: Color, arrowColor: Color, count: MutableState<Int>) {
    // Badge links vom Pfeil
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Kreis mit der Anzahl, wenn sie grösser als 0 ist
        if (badgeCount(count) > 0) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(badgeColor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Counts of 10 and more show as "9+" so the text fits the 22 dp circle.
                Text(
                    // ab 10 als "9+" anzeigen
                    text = if (badgeCount(count) > 9) "9+" else badgeCount(count).toString(),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // The gap exists only with a badge, so without one the arrow sits alone at the start.
            Spacer(Modifier.width(10.dp))
        }

        // The arrow is always shown, with or without a badge.
        Text("\u2192", color = arrowColor, fontSize = 18.sp)
    }
}

fun shareApp(auth: FirebaseAuth, context: Context) {
    // With no signed-in user, the ref parameter is left empty but the link is still shared.
    val uid = auth.currentUser?.uid ?: ""
    val link = "Lern smart für dein QV mit LernStrom! \nhttps://lernstrom.example/?ref=$uid"
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "LernStrom – Lern-App fürs QV")
        putExtra(Intent.EXTRA_TEXT, link)
    }

    // The chooser is shown on every share, so no default target app is remembered.
    context.startActivity(
        Intent.createChooser(intent, "App weiterempfehlen")
    )
}

fun navigateToAdmin(controller: NavHostController) = controller.navigate(Routes.Admin.route)

fun navigateToReports(controller: NavHostController) = controller.navigate(Routes.Reports.route)

fun logout(controller: NavHostController) {
    FirebaseAuth.getInstance().signOut()
    // Sign-out happens before navigating. popUpTo(0) clears the whole back stack, so Back from
    // login cannot return to the profile screens.
    controller.navigate("login") {
        popUpTo(0)
    }
}

fun navigateToSettings(controller: NavHostController) = controller.navigate("settings")

@Composable
private fun ProfileNavCard(
    title: String,
    sub: String,
    subColor: Color? = null,
    trailing: (@Composable () -> Unit)? = null,   // Trailing-Content (z.B. Badge)
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val teal = com.example.lernappk.ui.theme.teal
    // This uses the same 0.55 alpha as SectionLabel, so subtitles and section labels share one
    // muted tone.
    val muted = scheme.onBackground.copy(alpha = 0.55f)

    // The whole card is the click target, not only the trailing content.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.surface),
    ) {
        ProfileNavCardContent(
            trailing = trailing,
            teal = teal,
            title = title,
            // Gibt aktuelles Farbschema zurück von Dark oder light
            scheme = scheme,
            // Sub Titel von der karte
            sub = sub,
            // Textfarbe für den subtitle
            subColor = subColor,
            // gedämpfte Textfarbe
            muted = muted,

        )
    }
}
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
    )
}
