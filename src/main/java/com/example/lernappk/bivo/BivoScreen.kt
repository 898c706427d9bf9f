/*
 * Shows a three-level drill-down over BIVO_EI: a list of areas, then the competences of one area,
 * then one competence with its performance goals. The current level is not stored directly. Two
 * nullable selections, selectedKey and selectedCode, are resolved into hkb and komp on every
 * recomposition, and the `when` block picks the view from those two results. The back button
 * clears the deepest selection first. A single year filter, edited through LjFilter, is shared by
 * both list views and only dims entries that don't match; it never hides them. Two effects send
 * the user back unless they have the admin role once a short grace period has passed.
 */
package com.example.lernappk.bivo

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal
import com.example.lernappk.util.rememberIsAdmin
import kotlinx.coroutines.delay

/**
 * BiVo-Kompetenzraster.
 * Drill-down: Bereiche → Kompetenzen → Detail mit Leistungszielen
 * (Betrieb / BFS / ÜK) + "Fragen folgen".
 */
@Composable
fun BivoScreen(navController: NavController) {
    // The colour scheme is read once here, so every child in this screen uses the same scheme
    // within one composition.
    val cs = MaterialTheme.colorScheme
    // Nur für Admins freigeschaltet — sonst zurück
    val isAdmin by rememberIsAdmin()
    // Like adminGate: the role may load late, so non-admins are sent back only after 1.5 s.
    var checked by remember { mutableStateOf(false) }
    // Keyed on Unit, so the timer starts once when the screen enters composition and is not
    // restarted by recompositions.
    LaunchedEffect(Unit) { delay(1500); checked = true }
    // Keyed on isAdmin, so losing admin status while on the screen also pops back.
    LaunchedEffect(isAdmin, checked) {
        // On the first run checked is still false, so nothing is popped during the delay, even if
        // isAdmin starts out false.
        if (checked && !isAdmin) navController.popBackStack()
    }
    // Local alias; every level reads its name and area list from this one value.
    val bivo = BIVO_EI

    // Holds the key of the opened area; null means the top-level overview is shown.
    var selectedKey by remember { mutableStateOf<String?>(null) }
    // Holds a competence code, but it is only looked up inside the area chosen by selectedKey, so
    // a code without a matching key never opens a detail view.
    var selectedCode by remember { mutableStateOf<String?>(null) }
    /** 0 = alle Lehrjahre, 1..4 = nur Kompetenzen dieses Jahres. */
    var selectedYear by remember { mutableStateOf(0) }

    /** Kompetenz gehört ins gewählte Lehrjahr? */
    fun inLj(k: Komp): Boolean = selectedYear == 0 || k.lj.contains(selectedYear)

    // With duplicate keys the first area wins; a key that matches nothing yields null, and the
    // view falls back to the overview.
    val hkb = bivo.hkb.firstOrNull { it.key == selectedKey }
    // The search runs only within hkb's own list, so an equal code in another area does not match,
    // and a null hkb gives a null komp.
    val komp = hkb?.komp?.firstOrNull { it.code == selectedCode }

    // Ort-Farben (Hintergrund, Schrift) der Leistungsziel-Labels
    val ortColors = mapOf(
        "betrieb" to (Color(0x2916D6B8) to teal),
        "bfs" to (Color(0x297DA0FF) to Color(0xFF9DB4FF)),
        "uek" to (Color(0x29FFC85A) to Color(0xFFFFCF6B)),
    )

    // The same scroll state serves all three levels, and this code does not reset it when the
    // level changes.
    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize()
            .then(auraBannerLayer(cs.background))
            .verticalScroll(scroll)
            .padding(20.dp)
    ) {
        Spacer(Modifier.height(24.dp))

        // Zurück: Detail → Bereich → Übersicht → vorheriger Screen
        TextButton(
            onClick = {
                if (komp != null) {
                    // Detail view: clearing only the code leaves selectedKey set, so the
                    // competence list of the same area appears again.
                    selectedCode = null
                } else if (hkb != null) {
                    // Area view: clearing the key returns to the overview. Any leftover code is
                    // harmless because opening an area clears it again.
                    selectedKey = null
                } else {
                    // At the top level there is nothing left to clear, so back leaves the screen.
                    navController.popBackStack()
                }
            },
            contentPadding = PaddingValues(0.dp)
        ) {
            Text("← Zurück", fontSize = 13.sp, color = cs.onBackground.copy(alpha = 0.55f))
        }

        when {
            // ─── Detail: Kompetenz ──────────────────────────────────────
            komp != null -> {
                // hkb!! cannot fail here, because komp is only non-null when it was found inside a
                // non-null hkb.
                Text(
                    "${bivo.name} · ${hkb!!.key} · ${komp.code}",
                    fontSize = 12.sp, color = teal, fontWeight = FontWeight.Medium
                )
                Text(
                    komp.title, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    color = cs.onBackground
                )
                Spacer(Modifier.height(16.dp))

                // Section heading for the goal cards that follow; the letter spacing and reduced
                // alpha mark it as a label, not content.
                Text(
                    "LEISTUNGSZIELE", fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 1.5.sp, color = cs.onBackground.copy(alpha = 0.55f)
                )
                Spacer(Modifier.height(10.dp))
                // Ort-Tags (z.B. "betrieb") werden beim Render über ORT_LABEL beschriftet.
                komp.lz.forEach { lz ->
                    val (bg, fg) = ortColors[lz.ort] ?: ortColors["betrieb"]!!
                    // An ort missing from ortColors falls back to the "betrieb" colour pair. For
                    // example, ort "xyz" gets the betrieb background and teal text, while the
                    // label below shows the raw "xyz" because ORT_LABEL has no entry for it.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = cs.surface)
                    ) {
                        // Top alignment keeps the ort tag level with the first text line when the
                        // goal text wraps over several lines.
                        Row(
                            Modifier.fillMaxWidth().padding(14.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Box(
                                Modifier
                                    .background(bg, RoundedCornerShape(12.dp))
                                    .padding(horizontal = 9.dp, vertical = 4.dp)
                            ) {
                                // Mapped tags show their label; an unknown tag is shown exactly as
                                // stored.
                                Text(
                                    ORT_LABEL[lz.ort] ?: lz.ort,
                                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                    color = fg
                                )
                            }
                            Spacer(Modifier.width(11.dp))
                            // The goal text takes the rest of the row; its line height is set so
                            // wrapped goals stay readable next to the tag.
                            Text(lz.t, fontSize = 14.sp, color = cs.onSurface, lineHeight = 19.sp)
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))
                // "Fragen folgen"
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = cs.surface),
                    border = BorderStroke(1.dp, teal.copy(alpha = 0.4f))
                ) {
                    // Plain, non-clickable card; it only shows a note and carries the teal border
                    // set above.
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            "Fragen folgen", fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            color = cs.onSurface
                        )
                        // Names the current competence by its code, quoted with German-style
                        // marks.
                        Text(
                            "Hier kommen später Quiz & Karteikarten zu „${komp.code}\" rein. " +
                                "Beim Beantworten füllt sich der Fortschritt im Raster.",
                            fontSize = 12.sp, color = cs.onBackground.copy(alpha = 0.55f)
                        )
                    }
                }
            }

            // ─── Drill-down: Kompetenzen im Bereich ────────────────────
            hkb != null -> {
                // Breadcrumb of the area view: catalogue name plus area key.
                Text(
                    "${bivo.name} · Bereich ${hkb.key}",
                    fontSize = 12.sp, color = teal, fontWeight = FontWeight.Medium
                )
                Text(
                    hkb.title, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    color = cs.onBackground
                )
                Spacer(Modifier.height(14.dp))
                // Writes the same selectedYear as the overview, so a chosen year stays in effect
                // when moving between the overview and an area.
                LjFilter(selectedYear, teal, cs) { selectedYear = it }
                Spacer(Modifier.height(12.dp))
                // Every competence is listed whatever the year. For example, with selectedYear 2
                // and k.lj = [1, 3], inLj is false: the card is drawn at alpha 0.4 but can still
                // be clicked.
                hkb.komp.forEach { k ->
                    val inLj = inLj(k)
                    // Only the code is set; selectedKey is already this area, so the next
                    // recomposition resolves komp and shows the detail.
                    Card(
                        onClick = { selectedCode = k.code },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .alpha(if (inLj) 1f else 0.4f),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = cs.surface)
                    ) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Fixed-size square badge holding the competence code, tinted with the
                            // accent colour.
                            Box(
                                Modifier
                                    .size(36.dp)
                                    .background(teal.copy(alpha = 0.13f), RoundedCornerShape(9.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    k.code, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                    color = teal
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            // weight(1f) gives the text column all remaining width, which keeps
                            // the arrow pinned to the right edge.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    k.title, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                    color = cs.onSurface, lineHeight = 18.sp
                                )
                                // Segment-Raster (leer)
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(6.dp)
                                        .background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(5.dp))
                                        .padding(top = 6.dp)
                                ) {
                                }
                                // Fixed caption; nothing in this function changes it per
                                // competence.
                                Text(
                                    "noch keine Fragen",
                                    fontSize = 11.sp,
                                    color = cs.onBackground.copy(alpha = 0.55f)
                                )
                            }
                            // Arrow hint that the card opens the detail view.
                            Text("→", fontSize = 16.sp, color = teal)
                        }
                    }
                }
            }

            // ─── Top-Level: alle Bereiche ──────────────────────────────
            else -> {
                // Overview header: catalogue name in the accent colour.
                Text(
                    "${bivo.name} · BiVo 2026",
                    fontSize = 12.sp, color = teal, fontWeight = FontWeight.Medium
                )
                Text(
                    "Kompetenzraster", fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    color = cs.onBackground
                )
                Spacer(Modifier.height(6.dp))
                // Fixed description line under the title.
                Text(
                    "Grundrahmen (Admin) — Struktur aus dem Bildungsplan, noch ohne Fragen.",
                    fontSize = 13.sp, color = cs.onBackground.copy(alpha = 0.55f)
                )
                Spacer(Modifier.height(14.dp))
                // Same filter control and state as in the area view.
                LjFilter(selectedYear, teal, cs) { selectedYear = it }
                Spacer(Modifier.height(12.dp))

                // Each area gets one card. The count in the next line counts nothing while "Alles"
                // (0) is selected, so in that mode no badge appears and no card is dimmed.
                bivo.hkb.forEach { b ->
                    val relevant = b.komp.count { selectedYear != 0 && it.lj.contains(selectedYear) }
                    // Dimming needs a chosen year and no matching competence. For example, with
                    // year 3 and competences whose lj lists are [1], [3] and [3, 4], relevant is
                    // 2, so the card stays at full alpha and shows "2 dran".
                    val dim = selectedYear != 0 && relevant == 0
                    // The code is cleared as well, so a competence left over from an earlier area
                    // cannot open a detail view in the new one.
                    Card(
                        onClick = { selectedKey = b.key; selectedCode = null },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .alpha(if (dim) 0.4f else 1f),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = cs.surface)
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Square badge showing the area key in a larger font than the
                            // competence badges.
                            Box(
                                Modifier
                                    .size(36.dp)
                                    .background(teal.copy(alpha = 0.16f), RoundedCornerShape(9.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    b.key, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                    color = teal
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The weighted title takes the free width, so the count badge
                                    // sits at the right end of the row.
                                    Text(
                                        b.title, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                        color = cs.onSurface, modifier = Modifier.weight(1f)
                                    )
                                    // The badge appears only when at least one competence of this
                                    // area belongs to the chosen year.
                                    if (relevant > 0) {
                                        Spacer(Modifier.width(8.dp))
                                        Box(
                                            Modifier
                                                .background(teal, RoundedCornerShape(11.dp))
                                                .padding(horizontal = 8.dp, vertical = 2.dp)
                                        ) {
                                            Text(
                                                "$relevant dran",
                                                fontSize = 10.sp, fontWeight = FontWeight.Bold,
                                                color = Color(0xFF042A22)
                                            )
                                        }
                                    }
                                }
                                // Segment-Raster je Kompetenz
                                Spacer(Modifier.height(6.dp))
                                // One small ring for each competence of the area, in list order,
                                // spaced 5 dp apart.
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    b.komp.forEach { c ->
                                        val inSel = selectedYear != 0 && c.lj.contains(selectedYear)
                                        // With a year chosen, rings outside that year fade to
                                        // alpha 0.3, and matching rings get a second, fully opaque
                                        // teal border over the faint one. With "Alles" every ring
                                        // is full alpha with only the faint border.
                                        Box(
                                            Modifier
                                                .size(15.dp)
                                                .alpha(if (selectedYear != 0 && !inSel) 0.3f else 1f)
                                                .border(2.dp, teal.copy(alpha = 0.4f), RoundedCornerShape(50))
                                                .then(
                                                    if (inSel) Modifier.border(2.dp, teal, RoundedCornerShape(50))
                                                    else Modifier
                                                )
                                        )
                                    }
                                }
                            }
                            // Fixed percentage text; nothing here computes it from answers.
                            Text(
                                "0%",
                                fontSize = 12.sp, fontWeight = FontWeight.Bold, color = teal
                            )
                        }
                    }
                }
            }
        }

        // Bottom spacing so the last card doesn't end flush with the scroll end.
        Spacer(Modifier.height(24.dp))
    }
}

/** LJ-Filterzeile: 0 = Alles, 1..4 = genau dieses Lehrjahr. */
@Composable
private fun LjFilter(lj: Int, accent: Color, cs: ColorScheme, onChange: (Int) -> Unit) {
    // Chips are spaced 7 dp apart in a single row, which does not wrap.
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        // The fixed values 0 to 4 match the range the callers store in selectedYear: 0 for all
        // years, 1 to 4 for one training year.
        listOf(0, 1, 2, 3, 4).forEach { year ->
            val active = lj == year
            // The active chip is filled and bordered with the accent colour. Because clickable
            // comes before padding, the padded area is part of the touch target.
            Box(
                Modifier
                    .background(if (active) accent else cs.onBackground.copy(alpha = 0.06f), RoundedCornerShape(30.dp))
                    .border(1.dp, if (active) accent else cs.onBackground.copy(alpha = 0.12f), RoundedCornerShape(30.dp))
                    .clickable { onChange(year) }
                    .padding(horizontal = 13.dp, vertical = 7.dp)
            ) {
                // 0 is labelled "Alles" and any other value "n. LJ". The dark text colour is used
                // only on the accent-filled active chip.
                Text(
                    if (year == 0) "Alles" else "$year. LJ",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (active) Color(0xFF042A22) else cs.onBackground.copy(alpha = 0.7f)
                )
            }
        }
    }
}

// Fortschritt einer Kompetenz; derzeit immer 0.
private fun kompPct(k: Komp): Int = 0
