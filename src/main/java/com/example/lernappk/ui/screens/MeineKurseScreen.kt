/*
 * Lists the course areas the signed-in user has unlocked and lets them open one. On first
 * composition it reads the user's entitlement keys from Firestore and then all profession names.
 * For each profession it tries a fixed set of years, and keeps the pairs whose key from
 * buildLehrjahrKey is among the entitlements. The results are sorted into state, and the screen
 * picks one of three layouts: loading, empty or list. Tapping a card writes the profession and
 * year into the shared SelectedProfession and SelectedYear holders before navigating to the course
 * route, so the course screen reads them from there.
 */
package com.example.lernappk.ui.screens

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
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.course.buildLehrjahrKey
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.ui.Illu
import com.example.lernappk.ui.navigation.Routes
import com.example.lernappk.ui.theme.auraBannerLayer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The Firestore requests finish asynchronously and write into remembered state, which recomposes
 * the screen from the loading layout into the empty or list layout.
 */
@Composable
fun MeineKurseScreen(navController: NavHostController) {

    // c is a short alias for the theme color scheme, and the derived colors below are alpha
    // variants of its onBackground color.
    val
            c = MaterialTheme.colorScheme
    val teal = com.example.lernappk.ui.theme.teal
    // Only the round arrow badge on each card uses this faint tint of the accent.
    val tealSoft = teal.copy(alpha = 0.12f)
    val muted = c.onBackground.copy(alpha = 0.55f)
    val faint = c.onBackground.copy(alpha = 0.38f)
    val border = c.onBackground.copy(alpha = 0.08f)

    val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()

    // The loaded flag separates a request still in progress from a finished request that found
    // nothing, because bereiche is empty in both cases.
    var bereiche by remember { mutableStateOf<List<GekaufterBereich>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }

    // The Unit key makes this effect start once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {

        // Without a signed-in user there is nothing to query, so loading ends with an empty list
        // and the empty-state message is shown.
        val uid = auth.currentUser?.uid ?: run {

            loaded = true
            return@LaunchedEffect
        }

        // Entitlements are a single document stored under the user's own document, in a
        // subcollection called private.
        val entitlementsRef =

            db.collection("users")
                .document(uid)
                .collection("private")
                .document("entitlements")

        // The second query is started only from inside this success callback, so the professions
        // are read only after the entitlements are known.
        entitlementsRef.get()

            .addOnSuccessListener { entSnap ->

                val access =

                    entSnap.get("access") as? List<String>
                        ?: emptyList()

                // Keine Freischaltungen vorhanden

                if (access.isEmpty()) {

                    // With no keys at all no profession could match, so the professions query is
                    // skipped.
                    loaded = true
                    return@addOnSuccessListener
                }

                // Every profession document is read, not just purchased ones, because keys can
                // only be rebuilt from profession names and years.
                db.collection("professions")

                    .get()

                    .addOnSuccessListener { proSnap ->

                        val allProfessions =

                            proSnap.mapNotNull {

                                // Documents without a string name field are dropped by mapNotNull
                                // and never produce a card.
                                it.getString("name")
                            }

                        val result = mutableListOf<GekaufterBereich>()

                        for (prof in allProfessions) {

                            // The first matching branch wins, case-insensitively, so a name
                            // containing both Elektroinstallateur and Montage gets the five-year
                            // list. Year 0 is the QV entry in anzeigeText, and other professions
                            // are checked only for year 0.
                            val years =

                                when {

                                    prof.contains("Elektroinstallateur", true) ->
                                        listOf(1, 2, 3, 4, 0)

                                    prof.contains("Montage", true) ->
                                        listOf(1, 2, 3, 0)

                                    prof.contains("Projektleiter", true) ->
                                        listOf(1, 2, 3, 4)

                                    else ->
                                        listOf(0)
                                }

                            // Each candidate year becomes one possible card, kept only if its
                            // exact key appears in access.
                            for (year in years) {

                                val key = buildLehrjahrKey(prof, year)

                                if (access.contains(key)) {

                                    // Title and subtitle come from anzeigeText, so the display
                                    // rules live in one place.
                                    val (title, sub) = anzeigeText(prof, year)

                                    result.add(

                                        GekaufterBereich(

                                            profession = prof,

                                            year = year,

                                            label = title,

                                            sub = sub
                                        )
                                    )
                                }
                            }
                        }

                        // Sorting by lowercased name and then year puts year 0 first. For example,
                        // access to years 2 and 0 of one profession shows the QV card above the 2.
                        // Lehrjahr card, even though the loop checked 2 before 0.
                        bereiche = result.sortedWith(

                            compareBy(
                                { it.profession.lowercase() },
                                { it.year }
                            )
                        )

                        // loaded is set only after bereiche is assigned, so the list layout never
                        // renders with a stale empty list.
                        loaded = true
                    }

                    .addOnFailureListener {

                        // If the professions query fails, loading ends with bereiche still empty,
                        // so the screen shows the same message as having no courses.
                        loaded = true
                    }
            }

            .addOnFailureListener {

                // The same applies when reading the entitlements fails.
                loaded = true
            }
    }


    // The header is a lambda so all three layouts render the identical back button and titles.
    val headerContent: @Composable () -> Unit = {

        Column {

            Spacer(Modifier.height(28.dp))

            // Zero content padding lines the back text up with the title's left edge.
            TextButton(

                onClick = { navController.popBackStack() },

                contentPadding = PaddingValues(0.dp)

            ) {

                Text(

                    "← Zurück",

                    color = muted,

                    fontSize = 13.sp
                )
            }

            Spacer(Modifier.height(8.dp))

            Text(

                "Meine Kurse",

                color = c.onBackground,

                fontSize = 26.sp,

                fontWeight = FontWeight.Bold,

                letterSpacing = (-0.5).sp
            )

            Spacer(Modifier.height(4.dp))

            Text(

                "Deine freigeschalteten Bereiche",

                color = muted,

                fontSize = 14.sp
            )

            Spacer(Modifier.height(24.dp))
        }
    }

    // auraBannerLayer is given the background color and wraps every layout, so all three share the
    // same backdrop.
    Column(modifier = Modifier
        .fillMaxSize()
        .then(auraBannerLayer(c.background))) {

        when {

            // While loading, the header stays visible and the spinner is centered in the remaining
            // space.
            !loaded -> {

                Column(
                    modifier = Modifier.padding(horizontal = 20.dp)
                ) { headerContent() }

                Box(

                    Modifier.fillMaxSize(),

                    Alignment.Center
                ) {

                    CircularProgressIndicator(
                        color = teal
                    )
                }
            }

            // The empty case also covers a missing user and failed queries, since all of those
            // finish with an empty list.
            bereiche.isEmpty() -> {

                Column(
                    Modifier.fillMaxSize()
                ) {

                    Column(
                        Modifier.padding(horizontal = 20.dp)
                    ) { headerContent() }

                    Box(
                        Modifier.fillMaxSize(),
                        Alignment.Center
                    ) {

                        Column(

                            Modifier.padding(40.dp),

                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {

                            Illu(

                                "freischalten",

                                size = 48
                            )

                            Spacer(Modifier.height(12.dp))

                            Text(

                                "Du hast noch keine Kurse freigeschaltet.",

                                color = muted,

                                fontSize = 15.sp
                            )
                        }
                    }
                }
            }

            else -> {

                // The horizontal content padding of 20 dp matches the padded header Column used in
                // the other two layouts.
                LazyColumn(

                    modifier = Modifier.fillMaxSize(),

                    contentPadding = PaddingValues(horizontal = 20.dp),

                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {

                    // Here the header is the first lazy item, so it scrolls away together with the
                    // cards.
                    item { headerContent() }

                    // Cards are built by index from the sorted list, so their order follows the
                    // sort above.
                    items(bereiche.size) { index ->

                        val bereich = bereiche[index]

                        // Both shared holders are written before navigate, so the course screen
                        // finds the tapped profession and year when it reads them.
                        Card(

                            onClick = {

                                SelectedProfession.profession = bereich.profession

                                SelectedYear.year = bereich.year

                                navController.navigate(Routes.Course.route)
                            },

                            modifier = Modifier.fillMaxWidth(),

                            shape = RoundedCornerShape(18.dp),

                            colors =

                                CardDefaults.cardColors(

                                    containerColor = c.surface
                                ),

                            border = BorderStroke(1.dp, border)
                        ) {

                            Row(

                                modifier = Modifier
                                    .fillMaxWidth()

                                    .padding(
                                        horizontal = 16.dp,
                                        vertical = 16.dp
                                    ),

                                verticalAlignment = Alignment.CenterVertically
                            ) {

                                // A thin accent bar, 3 by 42 dp, marks the left edge of each card.
                                Box(
                                    Modifier
                                        .width(3.dp)
                                        .height(42.dp)
                                        .background(
                                            teal,
                                            RoundedCornerShape(2.dp)
                                        )
                                )

                                Spacer(Modifier.width(14.dp))

                                // Weight 1f lets the text column take the free width, which pushes
                                // the arrow badge to the right edge.
                                Column(
                                    modifier = Modifier.weight(1f)
                                ) {

                                    Text(
                                        bereich.label,
                                        color = c.onSurface,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold
                                    )

                                    Spacer(Modifier.height(3.dp))

                                    Text(
                                        bereich.sub,
                                        color = muted,
                                        fontSize = 12.sp
                                    )
                                }

                                Box(
                                    Modifier.size(30.dp),
                                    Alignment.Center
                                ) {

                                    // RoundedCornerShape(50) means 50 percent corners, which makes
                                    // the 30 by 30 dp badge a circle.
                                    Card(

                                        modifier = Modifier.fillMaxSize(),

                                        shape = RoundedCornerShape(50),

                                        colors =
                                            CardDefaults.cardColors(
                                                containerColor = tealSoft
                                            )
                                    ) {

                                        Box(
                                            Modifier.fillMaxSize(),
                                            Alignment.Center
                                        ) {

                                            Text(
                                                "→",
                                                color = teal,
                                                fontSize = 14.sp
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // This trailing spacer keeps the last card from touching the bottom edge.
                    item { Spacer(Modifier.height(12.dp)) }
                }
            }
        }
    }
}


/**
 * Returns the card title and subtitle. The title is always the unchanged profession name, and only
 * the subtitle depends on the year. Names containing Projektleiter get named stages for years 1 to
 * 4 and "Stufe n" otherwise, so year 5 gives "Stufe 5". For all other names, year 0 gives the QV
 * label and any other year n gives "n. Lehrjahr".
 */
internal fun anzeigeText(profession: String, year: Int): Pair<String, String> {

    if (profession.contains("Projektleiter", true)) {

        // The Projektleiter check runs first, so the year-0 QV rule below never applies to these
        // names. Year 0 here becomes "Stufe 0".
        return profession to when (year) {

            1 -> "Basis & Vorbereitung ET"
            2 -> "Berufsprüfung"
            3 -> "Kalkulation"
            4 -> "Repetition Berufsprüfung"
            else -> "Stufe $year"
        }
    }

    // For example, ("Montage", 3) yields "3. Lehrjahr" and ("Montage", 0) yields the QV label.
    return if (year == 0) {

        profession to "Qualifikationsverfahren (QV)"
    } else {

        profession to "$year. Lehrjahr"
    }
}
