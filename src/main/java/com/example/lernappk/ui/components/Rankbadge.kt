/*
 * Draws a rank badge as a shield on a Compose Canvas, with every coordinate laid out in a 100 by
 * 100 design space and multiplied by the scale s. The palette is picked from the rank tier and the
 * locked flag. An optional prestige halo is drawn first so the shield covers its centre, then the
 * layered shield, and then either a lock or tier-dependent gold ornaments. The private helpers all
 * take s and build paths or draw into the same DrawScope. rankIcon separately maps icon name
 * strings to Material icons and falls back to a star.
 */
package com.example.lernappk.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.lernappk.data.user.Rank
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Wappenschild mit Tier-Features — jedes Rank eigen,
 * Prestige-Ränge bekommen einen Sternenkranz.
 */
@Composable
fun RankBadge(rank: Rank, locked: Boolean = false, size: Dp = 80.dp, prestige: Int = 0) {
    Box(modifier = Modifier.size(size)) {
        Canvas(modifier = Modifier.size(size)) {
        // s is pixels per design unit, taken from the shorter side so the 0..100 layout always
        // fits; for example an 80dp badge at density 2 is 160px, giving s = 1.6.
        val s = this.size.minDimension / 100f
        val tier = rank.tier
        // Locked is checked first, so its grey overrides any tier: tier 7 and up is gold, 4 to 6
        // silver, and anything lower bronze. colors[1] is reused later as the outer stroke colour.
        val colors = when {
            locked -> listOf(Color(0xFF555555), Color(0xFF333333))
            tier >= 7 -> listOf(Color(0xFFFFE9A8), Color(0xFFE0A93B))
            tier >= 4 -> listOf(Color(0xFFEEF0F6), Color(0xFFA9B0BE))
            else -> listOf(Color(0xFFEAD0AC), Color(0xFF9C6B3C))
        }
        val body = Brush.verticalGradient(colors)
        val ring = if (locked) Color(0xFF2A2A2A) else rank.color
        val rim = Brush.verticalGradient(listOf(ring, Color.Black.copy(alpha = 0.55f)))
        val gold = Brush.verticalGradient(listOf(Color(0xFFFFF4D0), Color(0xFFE6B450)))
        val edge = Color.Black.copy(alpha = 0.24f)

            // Prestige-Sternenkranz: gezackter, farbiger Halo hinter der Plakette
            if (!locked && prestige > 0) {
                val haloColors = when {
                    prestige >= 3 -> listOf(Color(0xFFCFFAFE), Color(0xFF22B8C7))
                    prestige == 2 -> listOf(Color(0xFFFFF1B8), Color(0xFFE0A93B))
                    else -> listOf(Color(0xFFEEF2FA), Color(0xFF9AA7BD))
                }
                val halo = Path()
                val points = 16
                // The loop visits 32 vertices that alternate between radius 50 and radius 27,
                // stepping PI/16 (11.25 degrees) each time from -PI/2, so the first point sits at
                // the top, (50, 0), giving a 16-pointed star.
                for (i in 0 until points * 2) {
                    val outer = i % 2 == 0
                    val r = if (outer) 50f else 27f
                    val a = i * (PI / points) - PI / 2
                    val px = (cos(a).toFloat() * r + 50f) * s
                    val py = (r * sin(a).toFloat() + 50f) * s
                    if (i == 0) halo.moveTo(px, py) else halo.lineTo(px, py)
                }
                halo.close()
                // The radial gradient reaches alpha 0 at radius 52, so the spikes fade out towards
                // their tips instead of ending in a hard colour.
                drawPath(
                    halo,
                    Brush.radialGradient(
                        listOf(haloColors[0].copy(alpha = 0.6f), haloColors[1].copy(alpha = 0f)),
                        center = px(50f, 50f, s),
                        radius = 52f * s
                    )
                )
            }

            // The outer outline runs from a top point at (50, 5) down straight sides at x 11 and
            // 89 and curves into a tip at (50, 95). The inner outline repeats this shape inset by
            // about 6 units, and sheen is the upper triangle of the inner shape.
            val outer = Path().apply {
                moveTo(50f * s, 5f * s)
                lineTo(89f * s, 19f * s)
                lineTo(89f * s, 52f * s)
                cubicTo(89f * s, 78f * s, 50f * s, 95f * s, 50f * s, 95f * s)
                cubicTo(50f * s, 95f * s, 11f * s, 78f * s, 11f * s, 52f * s)
                lineTo(11f * s, 19f * s)
                close()
            }
            val inner = Path().apply {
                moveTo(50f * s, 11f * s)
                lineTo(83f * s, 22f * s)
                lineTo(83f * s, 51f * s)
                cubicTo(83f * s, 73f * s, 50f * s, 88f * s, 50f * s, 88f * s)
                cubicTo(50f * s, 88f * s, 17f * s, 73f * s, 17f * s, 51f * s)
                lineTo(17f * s, 22f * s)
                close()
            }
            val sheen = Path().apply {
                moveTo(50f * s, 11f * s)
                lineTo(83f * s, 22f * s)
                lineTo(50f * s, 46f * s)
                lineTo(17f * s, 22f * s)
                close()
            }
            // Order matters because each path paints over the previous one: body fill, outer
            // outline, inner rim gradient, inner edge line, then the translucent sheen on top.
            drawPath(outer, body)
            drawPath(outer, colors[1], style = Stroke(width = 2f * s))
            drawPath(inner, rim)
            drawPath(inner, edge, style = Stroke(width = 1f * s))
            drawPath(sheen, Color.White.copy(alpha = 0.12f))

            if (locked) {
                drawLock(this, s)
                // Leaving the Canvas lambda here means a locked badge shows only the lock on the
                // grey shield and skips every ornament below.
                return@Canvas
            }
        when {
            tier <= 3 -> {
                // Tier 0 gets one chevron and tier 1 gets two, while any other value in this
                // branch, including 2, 3 or a negative tier, gets three. Their tops at 76, 63 and
                // 50 stack them upward.
                val commonChevrons = when (tier) { 0 -> 1; 1 -> 2; else -> 3 }
                repeat(commonChevrons) { i ->
                    goldShape(this, gold, edge, s, chevronPath(s, 76f - i * 13f))
                }
                if (tier == 3) { // zusätzlicher Stern über den Chevrons
                    goldShape(this, gold, edge, s, starPath(s, 50f, 30f, 11f))
                }
            }
            else -> {
                // Flügel ab Tier 6 (diagonale Federn an den Flanken)
                if (tier >= 6) {
                    // There are ten feathers, five per side, mirrored around x = 50 with opposite
                    // angles. Each is a 6.2 by 12.4 oval centred on (cx, cy) and rotated about
                    // that centre.
                    listOf(
                        Triple(33f, 80f, -18f), Triple(28f, 71f, -34f),
                        Triple(25f, 61f, -52f), Triple(26f, 51f, -68f), Triple(30f, 42f, -85f),
                        Triple(67f, 80f, 18f), Triple(72f, 71f, 34f),
                        Triple(75f, 61f, 52f), Triple(74f, 51f, 68f), Triple(70f, 42f, 85f)
                    ).forEach { (cx, cy, angle) ->
                        withTransform({ rotate(angle, pivot = px(cx, cy, s)) }) {
                            drawOval(
                                gold,
                                topLeft = px(cx - 3.1f, cy - 6.2f, s),
                                size = androidx.compose.ui.geometry.Size(6.2f * s, 12.4f * s),
                                alpha = 0.92f
                            )
                        }
                    }
                }
                // Ab Tier 7: Kronenzacken
                if (tier >= 7) {
                    // breadth scales the crown's half-width of 22 and the centre spike. Tier 9 and
                    // up gives ±25.3 with its apex at y 13.65, and tiers 7 to 8 give ±18.7 with
                    // the apex at y 16.35.
                    val breadth = if (tier >= 9) 1.15f else 0.85f
                    val crown = Path().apply {
                        moveTo((50f - 22f * breadth) * s, 32f * s)
                        lineTo((50f - 22f * breadth) * s, 24f * s)
                        lineTo((50f - 11f * breadth) * s, 30f * s)
                        lineTo(50f * s, (24f - 9f * breadth) * s)
                        lineTo((50f + 11f * breadth) * s, 30f * s)
                        lineTo((50f + 22f * breadth) * s, 24f * s)
                        lineTo((50f + 22f * breadth) * s, 32f * s)
                        close()
                    }
                    goldShape(this, gold, edge, s, crown)
                }
                // Hauptstern: ab Tier 6 etwas tiefer und größer, damit er den Wappenschild
                // mittig besetzt statt von den Flügeln verdeckt zu werden
                val starCY = if (tier >= 6) 54f else 50f
                // The main star radius is 21 from tier 9, 17 for tiers 6 to 8, and 19 for tiers 4
                // to 5. Tier 4 gets only this star.
                val starR = if (tier >= 9) 21f else if (tier >= 6) 17f else 19f
                goldShape(this, gold, edge, s, starPath(s, 50f, starCY, starR))
                if (tier == 5) { // zwei kleine flankierende Sterne
                    goldShape(this, gold, edge, s, starPath(s, 28f, 42f, 8f))
                    goldShape(this, gold, edge, s, starPath(s, 72f, 42f, 8f))
                }
                // Tier 8: zwei kleine Sterne an den Flanken
                if (tier == 8) {
                    goldShape(this, gold, edge, s, starPath(s, 30f, 40f, 7f))
                    goldShape(this, gold, edge, s, starPath(s, 70f, 40f, 7f))
                }
            }
        }
        }
    }
}

/**
 * The star has ten vertices alternating radius r and 0.42r, 36 degrees apart from the top; for r =
 * 11 the inner radius is 4.62. cx, cy and r are in design units and are scaled by s only at the
 * end.
 */
private fun starPath(s: Float, cx: Float, cy: Float, r: Float): Path {
    val path = Path()
    repeat(10) { i ->
        val rad = if (i % 2 == 0) r else r * 0.42f
        val ang = i * (PI / 5) - PI / 2
        val x = (cos(ang).toFloat() * rad + cx) * s
        val y = (rad * sin(ang).toFloat() + cy) * s
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    return path
}

// V-Chevron: konstante Breite 52, topY legt die Höhe fest
private fun chevronPath(s: Float, topY: Float): Path = Path().apply {
    // The band points upward and is 7 units thick vertically, since the outer apex is at topY-15
    // and the inner notch at topY-8. With topY 76 it spans y 61 to 83.
    moveTo(24f * s, topY * s)
    lineTo(50f * s, (topY - 15f) * s)
    lineTo(76f * s, topY * s)
    lineTo(76f * s, (topY + 7f) * s)
    lineTo(50f * s, (topY - 8f) * s)
    lineTo(24f * s, (topY + 7f) * s)
    close()
}

/**
 * The fill is drawn before the stroke so the thin dark outline stays visible on top of the gold.
 */
private fun goldShape(
    scope: DrawScope, fill: Brush, stroke: Color, s: Float, path: Path
) {
    scope.drawPath(path, fill)
    scope.drawPath(path, stroke, style = Stroke(width = 0.7f * s))
}

private fun drawLock(scope: DrawScope, s: Float) {
    val fg = Color(0xFF777777)
    // The lock body covers x 40 to 60 and y 46 to 62. The shackle is an open path, left unclosed,
    // that rises from the body's top edge and arches between x 43 and 57.
    scope.drawRect(fg, topLeft = Offset(40f * s, 46f * s), size = androidx.compose.ui.geometry.Size(20f * s, 16f * s))
    val shackle = Path().apply {
        moveTo(43f * s, 46f * s)
        lineTo(43f * s, 40f * s)
        cubicTo(43f * s, 34f * s, 57f * s, 34f * s, 57f * s, 40f * s)
        lineTo(57f * s, 46f * s)
    }
    scope.drawPath(shackle, fg, style = Stroke(width = 3f * s))
}

/**
 * Converts a design-space point into a pixel Offset using the same scale s as the paths.
 */
private fun px(x: Float, y: Float, s: Float) = Offset(x * s, y * s)

/** Material-Symbol zum [Rank.iconName] eines Rangs (RankSystem); unbekannte Namen zeigen einen Stern. */
fun rankIcon(iconName: String): ImageVector = when (iconName) {
    "school" -> Icons.Filled.School
    "menu_book" -> Icons.AutoMirrored.Filled.MenuBook
    "bolt" -> Icons.Filled.Bolt
    "build" -> Icons.Filled.Build
    "engineering" -> Icons.Filled.Engineering
    "psychology" -> Icons.Filled.Psychology
    "workspace_premium" -> Icons.Filled.WorkspacePremium
    "military_tech" -> Icons.Filled.MilitaryTech
    "emoji_events" -> Icons.Filled.EmojiEvents
    "auto_awesome" -> Icons.Filled.AutoAwesome
    else -> Icons.Filled.Star
}
