/*
 * Shows a paged update-notes dialog built from PN_PAGES and renders nothing while it is hidden. It
 * opens by itself only while the stored "lastSeenPatch" differs from PATCH_ID and the expiry time
 * has not passed, or on demand when PatchNoteController.openRequested is set. Two local states
 * drive it: page picks the entry of PN_PAGES to draw, and show decides whether anything is drawn.
 * The ✕ and the button on the last page both end in close(), which stores PATCH_ID, bumps the
 * "patchRead" quest stat and hides the dialog.
 */
package com.example.lernappk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.ui.theme.teal
import java.util.GregorianCalendar

// Bei neuem Update ändern — dann erscheint der Dialog für alle erneut.
private const val PATCH_ID = "2026-06-22e"
// Ablaufdatum (lokale Zeit): nach diesem Zeitpunkt erscheint das Update nicht mehr
// automatisch (manuelles Öffnen bleibt möglich). Hier = 29. Juni 2026, 23:59:59.
private val PATCH_EXPIRES = GregorianCalendar(2026, 5, 29, 23, 59, 59).timeInMillis

/**
 * List order is display order: index 0 is the first page shown, and the indicator draws one dot
 * per entry. The dialog indexes this list directly with page, so it must hold at least one page,
 * or PN_PAGES[0] would throw. Each page's items are drawn top to bottom in the scrollable body.
 */
private val PN_PAGES = listOf(
    PNPage("", "Schule: faires XP", listOf(
        PNItem("", "Durchklick-Schutz", "In der obligatorischen Schule gibt es bei Multiple-Choice nur noch XP, wenn man die Frage wirklich liest — zu schnelles Durchklicken bringt keine Punkte mehr. Eingetippte Antworten zählen wie bisher.")
    )),
    PNPage("", "Fragen-Schutz", listOf(
        PNItem("", "Keine Screenshots im Quiz", "Im Quiz und bei den Karteikarten sind Screenshots und Bildschirmaufnahmen jetzt gesperrt — so bleiben die Fragen geschützt und werden nicht weiterverteilt. Der Rest der App ist normal.")
    )),
    PNPage("", "Shop & Rangliste", listOf(
        PNItem("", "Dein Look zeigt sich in der Rangliste", "Angelegter Titel, Aura, Avatar-Rahmen und ein Pokal-Abzeichen erscheinen jetzt direkt in der Rangliste — dort, wo dich andere sehen."),
        PNItem("", "Pokal-Schaufenster", "In „Meine Sammlung\" stellst du bis zu 3 Pokale ins Schaufenster und ordnest sie an. Platz 1 (★) ist dein Favorit und erscheint als Abzeichen in der Rangliste."),
        PNItem("", "Schönere Pokale & neue Namen", "Pokale sind jetzt als richtige, raritätsgefärbte Trophäen dargestellt. Viele Artikel haben passendere Namen bekommen."),
        PNItem("", "Filtern & Sortieren", "Im Shop kannst du nach Rarität filtern, „nur leistbar\" anzeigen, nach Preis/Neu sortieren — und neue Artikel tragen ein „NEU\".")
    )),
    PNPage("", "Oberstufe: viele neue Fächer gefüllt", listOf(
        PNItem("", "Über 600 neue Fragen", "Die Oberstufe (Sekundar- & Realschule) hat jetzt randvolle Fragensätze in Natur & Technik, Geografie/Geschichte/Politik (RZG), Wirtschaft/Arbeit/Haushalt (WAH) und Medien & Informatik."),
        PNItem("", "Sprachen vertieft", "Deutsch (Grammatik, Fälle, Zeitformen, Rechtschreibung), Französisch und Englisch (Wortschatz & Grammatik) haben deutlich mehr Übungsfragen erhalten."),
        PNItem("", "Keine Wiederholungen", "Pro Runde werden die Fragen gemischt und ohne Doppelte gezogen — und die Antworten sind jedes Mal neu angeordnet.")
    )),
    PNPage("", "Quests & Abzeichen", listOf(
        PNItem("", "Jede Quest gibt ein Abzeichen", "Nicht mehr nur XP: Jede erledigte Quest verleiht jetzt ein Abzeichen, das im Quest-Menü direkt neben „erledigt“ angezeigt wird."),
        PNItem("", "Richtig gezählt", "Rang-Quests (Platz 1, Top 10) und die KI-Helfer-Quests (Theo, Carter, KI-Nachhilfe) werden nun zuverlässig erfasst.")
    )),
    PNPage("", "ET-Aufgaben", listOf(
        PNItem("", "Eigene Aufgaben löschbar", "Im Profil kannst du selbst gebaute ET-Aufgaben jetzt über das Lösch-Symbol wieder entfernen."),
        PNItem("", "Symbole & Einheiten erklärt", "Im Formelbuch lässt sich ein Glossar aufklappen, das alle Formelzeichen und ihre Einheiten erklärt."),
        PNItem("", "Passende Schaltbilder", "Projektleiter-Aufgaben zeigen jetzt themengerechte Darstellungen (beleuchteter Raum, Motor, Trafo, Kabel, Zähler …).")
    )),
    PNPage("", "Quests & Belohnungen", listOf(
        PNItem("", "Über 70 Quests", "Neuer Quest-Bereich (im Profil): Aufgaben fürs Dranbleiben, Quizzen, Duellieren, Sammeln und mehr — mit XP-Belohnungen und freischaltbaren Abzeichen."),
        PNItem("", "Fortschritt automatisch", "Deine Quests füllen sich beim Lernen ganz von allein — Fortschrittsbalken zeigen dir, wie nah du an der nächsten Belohnung bist."),
        PNItem("", "Streak-Bonus ersetzt", "Den alten „X in Serie“-XP-Bonus gibt es nicht mehr — dafür sorgen jetzt die Serien-Quests für Belohnung.")
    )),
    PNPage("", "Events", listOf(
        PNItem("", "Zeitlich begrenzte Aktionen", "Ab und zu starten Events: z. B. doppelte XP oder Rabatte im Shop. Ein Banner kündigt sie bis zu 6 Stunden vorher an und zeigt die Restzeit."),
        PNItem("", "Sinnvoll getaktet", "Events laufen werktags nur abends (17–22 Uhr) und am Wochenende tagsüber — damit sie zum Lernen passen.")
    )),
    PNPage("", "Quiz & QV", listOf(
        PNItem("", "Mehrere Fächer gleichzeitig", "Im QV kannst du jetzt mehrere Fächer antippen und nur diese zusammen lernen — oder „Alles gemischt“ wie bisher."),
        PNItem("", "Visualisierungen klarer", "Jede Visualisierung (Spannungs-, Widerstands-, Stromdreieck …) hat jetzt ihr eigenes, unterscheidbares Symbol."),
        PNItem("", "Zoom bei Visualisierungen", "Diagramme lassen sich jetzt mit zwei Fingern zoomen.")
    )),
    PNPage("", "Duelle", listOf(
        PNItem("", "Kein Zeitdruck mehr", "Der 20-Sekunden-Timer ist weg. Beide dürfen in Ruhe antworten."),
        PNItem("", "Faire XP-Verteilung", "Wer richtig UND schneller antwortet, bekommt 2 XP; richtig, aber langsamer, gibt 0,5 XP; falsch nichts.")
    )),
    PNPage("", "Dossier, Profil & Feinschliff", listOf(
        PNItem("", "Bilder auf eigenen Karteikarten", "Zu deinen eigenen Karteikarten im Dossier kannst du jetzt Bilder hinzufügen (bis 10 pro Tag)."),
        PNItem("", "Lerndoku: Schriftgrösse einstellbar", "Im Lerndoku-Editor kannst du pro Textblock die Schriftgrösse ändern (A− / A+) — wirkt auch beim A4-Druck."),
        PNItem("", "Profilbild aus der Galerie", "Du kannst dein Profilbild jetzt auch direkt aus deiner Galerie hochladen."),
        PNItem("", "Aura in der Rangliste", "Deine ausgerüstete Aura färbt jetzt dezent den Ranglisten-Hintergrund. Die Plätze 1/2/3 sind wieder klar nummeriert."),
        PNItem("", "Neutralere Shop-Titel", "Die kaufbaren Titel sind allgemeiner gehalten — passend für alle Berufe.")
    )),
    PNPage("", "Aussehen selbst einstellen", listOf(
        PNItem("", "Banner als Hintergrund", "Dein ausgerüstetes Banner erscheint jetzt dezent als Hintergrund auf allen Screens."),
        PNItem("", "Transparenz-Regler", "Unter Konto & Support kannst du die Deckkraft von Banner (0–100 %) und Kacheln (15–100 %) selbst einstellen."),
        PNItem("", "Belohnungs-Popup", "Wenn du eine Quest abschliesst, erscheint sofort eine Belohnungs-Animation mit XP und Abzeichen."),
        PNItem("", "Kamera fürs Profilbild", "Beim Profilbild gibt es wieder ein Kamera-Symbol — direkt zum KI-Profilbild.")
    )),
    PNPage("", "Dossier, Auswertung & ET", listOf(
        PNItem("", "Dossier-Name überall", "Hast du dein Dossier umbenannt, steht der Name jetzt auch schon in der Fächer-Übersicht."),
        PNItem("", "Auswertung löschbar", "In der Fach-Auswertung kannst du die ganze Auswertung eines Fachs auf einmal löschen."),
        PNItem("", "ET-Check genauer", "Die KI-Kontrolle deiner ET-Handrechnung prüft fehlende Einheiten wieder zuverlässiger."),
        PNItem("", "Shop schneller", "Nach dem Kauf springt der Knopf sofort auf „Anlegen“ — kein zweiter Tipp mehr nötig.")
    )),
    PNPage("", "Profil & Events", listOf(
        PNItem("", "Profil aufgeräumt", "Das Profil ist in klare Abschnitte (Lernen · Belohnungen · Konto) gegliedert. Dein Rang steht jetzt direkt auf der Level-Karte — antippen öffnet die Rang-Übersicht."),
        PNItem("", "5 neue Event-Typen", "Quest-Tag (doppelte Quest-XP), Duell-Fieber (doppelte Duell-XP), Glücksfragen (Bonus-XP-Chance), Ranglisten-Sprint und Joker-Combo."),
        PNItem("", "Automatische Events", "Events starten jetzt auch von selbst zu zufälligen Zeiten im erlaubten Fenster — ein Banner kündigt sie an.")
    )),
    PNPage("", "Visualisierungen & ET-Aufgaben", listOf(
        PNItem("", "Liniendiagramm korrigiert", "Spannung und Strom haben jetzt getrennte Achsen — beide Kurven reagieren korrekt auf die Regler. Diagramme grösser."),
        PNItem("", "Erklärungen zu jeder Visualisierung", "Unten ein-/ausklappbar: was jeder Regler macht und warum (R, L, C, Phase, Leistungen) — mit Quellen."),
        PNItem("", "ET-Aufgaben nach Lehrjahr", "Üben gezielt nach Lehrjahr 1–4 — Thema antippen, neue Aufgabe mit Schaltbild, Lösung und Rechenweg."),
        PNItem("", "Neu: Projektleiter-Aufgaben", "10 Berufsprüfungs-Themen: Kompensation, R-L-Last, Spannungsfall, Stern/Dreieck, Transformator, Wirkungsgrad, Leiterquerschnitt, Resonanz, Energiekosten, Beleuchtung."),
        PNItem("", "E-Mail privat", "Deine E-Mail ist nicht mehr für andere Nutzer sichtbar.")
    ))
)

/**
 * Can sit unconditionally in the UI tree, since it returns early while hidden; callers need no
 * visibility flag of their own.
 */
@Composable
fun PatchNoteDialog() {
    // The scheme supplies the card surface and the text colors; teal and the fixed gradient colour
    // do not follow the theme.
    val p = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    // remember makes the preferences lookup run once per composition lifetime, not on every
    // recomposition. The file name and the "lastSeenPatch" key must match the write in close().
    val prefs = remember { ctx.getSharedPreferences("lernstrom", android.content.Context.MODE_PRIVATE) }
    // Erscheint automatisch nur, solange dieses Update ungesehen ist und PATCH_EXPIRES nicht erreicht ist.
    var page by remember { mutableStateOf(0) }
    // remember evaluates this only once, so a dialog already on screen stays open even if the
    // expiry time passes meanwhile. With no entry stored, the default is returned, which differs
    // from PATCH_ID, so the dialog shows until expiry. Once close() has stored PATCH_ID, later
    // launches start hidden.
    var show by remember { mutableStateOf(prefs.getString("lastSeenPatch", "") != PATCH_ID && System.currentTimeMillis() < PATCH_EXPIRES) }

    // Manuell angefordert -> zurück auf Seite 1 und anzeigen.
    val fromOpener = PatchNoteController.openRequested
    // The effect re-runs whenever fromOpener changes. On true it restarts at the first page and
    // shows the dialog, ignoring both the seen id and the expiry. It then clears the flag, so a
    // later request flips the key from false to true again and re-triggers the effect.
    LaunchedEffect(fromOpener) { if (fromOpener) { page = 0; show = true; PatchNoteController.openRequested = false } }
    // This return comes after the LaunchedEffect, so the open request is still observed while the
    // dialog is hidden. Returning earlier would make manual opening impossible once the dialog was
    // closed.
    if (!show) return

    // page stays within 0..lastIndex, because the button only increments it when the current page
    // is not the last one.
    val cur = PN_PAGES[page]
    // With a single page, the first page is already the last, so the button closes at once.
    val last = page >= PN_PAGES.lastIndex
    // Shared by the ✕ and the final button, so every way out marks the patch as seen. It runs on
    // every close, including manual reopenings, so "patchRead" counts closes, not distinct
    // patches. A new QuestRepository is constructed on each call.
    fun close() {
        // apply() writes the preference asynchronously; hiding below does not wait for the write.
        prefs.edit().putString("lastSeenPatch", PATCH_ID).apply()
        // Zählt für die Quest-Statistik "patchRead"
        QuestRepository().bumpStat("patchRead")
        // The next recomposition reaches the early return. page is not reset here; only a manual
        // open sets it back to 0.
        show = false
    }

    // The empty onDismissRequest and both disabled dismiss flags mean back presses and outside
    // taps do nothing. Only the ✕ and the final button close the dialog, and both go through
    // close().
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = p.surface)) {
            Column {
                // The centred title column and the ✕ overlap in one Box; the ✕ is pinned to the
                // top end over the gradient band.
                Box(
                    Modifier.fillMaxWidth()
                        .background(Brush.linearGradient(listOf(teal, Color(0xFF14B8A6))))
                        .padding(vertical = 20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Header content changes with the page: cur's emoji and heading, with a fixed
                    // "UPDATE" label between them.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(cur.emoji, fontSize = 34.sp)
                        Text("UPDATE", color = Color.White.copy(alpha = 0.9f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        Text(cur.heading, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    }
                    // The ✕ is a clickable Text, not a button, and closes from any page. Skipped
                    // pages therefore still count as seen.
                    Text(
                        "\u2715",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.TopEnd).padding(top = 6.dp, end = 12.dp).clickable { close() }
                    )
                }
                // The cap of 360dp comes before verticalScroll, so long pages scroll inside the
                // card and never push the footer off screen. Padding placed after the scroll sits
                // inside the scrolled content.
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()).padding(18.dp)) {
                    cur.items.forEach { item ->
                        Row(Modifier.padding(bottom = 14.dp), verticalAlignment = Alignment.Top) {
                            // The fixed width keeps every title at the same horizontal offset,
                            // whatever the icon's own width.
                            Text(item.icon, fontSize = 20.sp, modifier = Modifier.width(34.dp))
                            Column {
                                Text(item.title, color = p.onSurface, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                                // The description is dimmed to 60% of onSurface to set it below
                                // the bold title.
                                Text(item.sub, color = p.onSurface.copy(alpha = 0.6f), fontSize = 12.5.sp, lineHeight = 17.sp)
                            }
                        }
                    }
                }
                Column(Modifier.padding(16.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                        // The dot count follows PN_PAGES.size automatically. The current page gets
                        // a wider, teal dot (20dp against 7dp); all others are faint onSurface
                        // dots.
                        PN_PAGES.indices.forEach { i ->
                            Box(Modifier.padding(horizontal = 3.dp).height(7.dp).width(if (i == page) 20.dp else 7.dp).clip(RoundedCornerShape(4.dp))
                                .background(if (i == page) teal else p.onSurface.copy(alpha = 0.2f)))
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // last is recomputed on each recomposition, so the label and action update
                    // right after page++. With the 15 pages above, lastIndex is 14: fourteen taps
                    // reach page 14, the label turns to "Los geht's!", and the fifteenth tap calls
                    // close().
                    Button(
                        onClick = { if (last) close() else page++ },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = teal)
                    ) { Text(if (last) "Los geht's! " else "Weiter \u2192", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.height(8.dp))
                    // The hint names only the ✕ and clicking through, because back and outside
                    // taps are disabled on this dialog.
                    Text("Mit \u2715 oben rechts schliessen oder durchklicken", color = p.onSurface.copy(alpha = 0.45f), fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}
