/*
 * Shows a timed banner for the event in EventManager.current, re-reading that event and the clock
 * every 20 seconds and asking EventManager.phase whether it is "live", upcoming or "none". Each
 * event is keyed by its start and end times. EventBannerSession.seen outlives this composable and
 * collects keys that were auto-hidden after 9 seconds or closed with the close button. A key found
 * there starts hidden, while a new start/end pair gives a new key, so the banner can appear again.
 */
package com.example.lernappk.event

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Zeigt für einen laufenden/bevorstehenden Event-Tag automatisch einen Banner in der App.
 * Blendet sich nach ~9 s von selbst aus und kann mit „×" sofort geschlossen werden
 * (merkt sich das pro App-Sitzung).
 * Zeigt nichts, wenn das Event gerade aus ist, vorbei ist oder schon weggeklickt wurde.
 */
@Composable
fun EventBanner(modifier: Modifier = Modifier) {
    // now drives both the phase and the countdown but only changes on the 20-second tick, so the
    // remaining time moves in 20-second steps.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    var ev by remember { mutableStateOf<AppEvent?>(EventManager.current) }
    LaunchedEffect(Unit) {
        while (true) {
            ev = EventManager.current
            now = System.currentTimeMillis()
            delay(20_000)
        }
    }
    val event = ev
    // "none" stands for a missing event, so key below becomes null and nothing is drawn.
    val phase = if (event != null) EventManager.phase(event, now) else "none"
    // Banner-Schlüssel = Event-Identität (Start+Ende) → bei neuem Event wieder erscheinen.
    val key = if (event != null && phase != "none") "${event.startsAt}_${event.endsAt}" else null

    // „seen" nur EINMAL pro Schlüssel auslesen, NICHT live nachziehen.
    var hidden by remember(key) { mutableStateOf(key == null || key in EventBannerSession.seen) }
    // Automatisch nach ~9 s ausblenden; „seen" erst beim Ausblenden setzen.
    LaunchedEffect(key) {
        if (key == null) return@LaunchedEffect
        // A key already in seen hides at once, without starting the 9-second wait.
        if (key in EventBannerSession.seen) { hidden = true; return@LaunchedEffect }
        delay(9_000)
        // seen is written before hiding, so a later remember for the same key starts hidden.
        EventBannerSession.seen.add(key)
        hidden = true
    }

    // Returning here only skips drawing; the 20-second polling loop keeps running.
    if (event == null || key == null || phase == "none" || hidden) return

    val live = phase == "live"
    // Example: a live event ending 90 000 ms after now gives 90 000, while an upcoming one counts
    // to startsAt. coerceAtLeast(0) stops negatives when the clock passes the boundary before the
    // phase has changed.
    val remaining = ((if (live) event.endsAt else event.startsAt) - now).coerceAtLeast(0)
    // Teal gradient for a live event, dark grey for an upcoming one.
    val grad = if (live) Brush.horizontalGradient(listOf(Color(0xFF0C9488), Color(0xFF13B3A3)))
               else Brush.horizontalGradient(listOf(Color(0xFF3A3F4B), Color(0xFF2A2E38)))

    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(grad)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.CardGiftcard, null, modifier = Modifier.size(20.dp), tint = Color.White)
        }
        Spacer(Modifier.width(11.dp))
        // weight(1f) gives the text the leftover width and keeps the close button at the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(if (live) event.title else "Bald: ${event.title}",
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Reads like "Aktiv — noch <fmtLeft> · <desc>"; the " · desc" part is added only for
            // non-blank descriptions.
            Text(
                (if (live) "Aktiv — noch " else "Startet in ") + EventManager.fmtLeft(remaining) +
                    (if (event.desc.isNotBlank()) " · ${event.desc}" else ""),
                color = Color.White.copy(alpha = 0.92f), fontSize = 12.sp, maxLines = 2,
            )
        }
        // The close button below adds the key to seen at once, like the timeout, then hides the
        // banner.
        Spacer(Modifier.width(8.dp))
        // Schließen-Button: blendet den Banner sofort aus.
        Box(
            Modifier.size(28.dp).clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.18f))
                .clickable { EventBannerSession.seen.add(key); hidden = true },
            contentAlignment = Alignment.Center,
        ) {
            // "Ausblenden" is the accessibility label, whereas the gift icon's null description
            // marks it as decorative.
            Icon(Icons.Filled.Close, "Ausblenden", modifier = Modifier.size(16.dp), tint = Color.White)
        }
    }
}
