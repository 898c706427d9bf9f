/*
 * Lists four stages for the profession held in SelectedProfession and opens only those the user
 * may access. Access comes from a single Firestore read of the user's entitlements, which fills
 * the access state; admins see every stage open. A tap on an open stage writes its number into
 * SelectedYear and navigates to the course route, so later screens treat a stage exactly like an
 * apprenticeship year.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.navigation.NavController
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.course.buildLehrjahrKey
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.ui.components.BackTitleHeader
import com.example.lernappk.ui.navigation.Routes
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.successGreen
import com.example.lernappk.ui.theme.teal
import com.example.lernappk.util.rememberIsAdmin
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/** Projektleiter: Stufen 1–4 statt Lehrjahre; jede Stufe ist freigeschaltet wie ein Lehrjahr. */
@Composable
fun ProjektleiterStufeScreen(navController: NavController) {
    val co = MaterialTheme.colorScheme
    val faint = co.onBackground.copy(alpha = 0.38f)
    // This is read from the shared selection on each composition; ProfessionCard sets it before
    // navigating here.
    val profession = SelectedProfession.profession
    val isAdmin = rememberIsAdmin()
    // The list starts empty, so every stage shows as closed for non-admins until the entitlement
    // read succeeds.
    var access by remember { mutableStateOf<List<String>>(emptyList()) }

    LaunchedEffect(Unit) {
        // Without a signed-in user the read is skipped and access stays empty.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        // Reads users/{uid}/private/entitlements and casts the access field to a list of strings.
        // A missing field, or one of another type, leaves an empty list, which closes every stage
        // for non-admins.
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .collection("private").document("entitlements").get()
            .addOnSuccessListener { doc ->
                @Suppress("UNCHECKED_CAST")
                access = doc.get("access") as? List<String> ?: emptyList()
            }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().then(auraBannerLayer(co.background)),
        contentPadding = PaddingValues(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Column {
                BackTitleHeader({ navController.popBackStack() }, profession, "Stufe wählen")
                Spacer(Modifier.height(18.dp))
            }
        }
        // Index i runs from 0 to 3 and is shown as stages 1 to 4.
        items(4) { i ->
            val stufe = i + 1
            // A stage is open for admins, or when access contains the key that buildLehrjahrKey
            // builds from the profession and stage number. The check reruns on every
            // recomposition, so the cards update once the Firestore read lands.
            val open = isAdmin.value || access.contains(buildLehrjahrKey(profession, stufe))
            Card(
                onClick = {
                    if (open) {
                        // The stage number is stored as the year value, which is what the course
                        // screens read.
                        SelectedYear.year = stufe
                        navController.navigate(Routes.Course.route)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = if (open) co.surface else co.surface.copy(alpha = 0.5f)),
                border = BorderStroke(1.dp, co.onBackground.copy(alpha = 0.08f))
            ) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(3.dp).height(42.dp).background(if (open) teal else faint, RoundedCornerShape(2.dp)))
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // The title uses the second element of the pair that anzeigeText returns
                        // for this profession and stage.
                        Text("Stufe $stufe · ${anzeigeText(profession, stufe).second}",
                            color = if (open) co.onSurface else faint, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(3.dp))
                        Text(if (open) "Zugang erworben" else "Kein Zugang", color = if (open) successGreen else faint, fontSize = 12.sp)
                    }
                    if (open) Text("→", color = teal, fontSize = 18.sp)
                }
            }
        }
        item(content = ComposableSingletonsProjektleiterStufeScreenKt.itemSpacer)
    }
}
