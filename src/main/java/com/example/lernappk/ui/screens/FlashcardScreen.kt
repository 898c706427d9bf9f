/*
 * Shows a flashcard study screen for the course in `SelectedCourse`. It loads that course's
 * questions once and shows a spinner until the list is non-empty, then presents one card at a time
 * with a flip animation, an optional explanation panel, a two-step report flow and back/next
 * buttons. `FlashcardScreen` owns all per-card state and resets it whenever `index` changes.
 * `FlashCard` only receives the `flipped` flag and passes taps back through `onTap`. It animates a
 * Y rotation from 0 to 180 degrees and swaps the visible face halfway, while `PaperLines` draws
 * the ruled background behind both faces.
 */
package com.example.lernappk.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.example.lernappk.course.SelectedCourse
import com.example.lernappk.data.model.Question
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.quiz.QuestionRepository
import com.example.lernappk.quiz.ReportRepository
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal
import com.example.lernappk.ui.util.ScreenshotProtection

// Helles "Papier" im Lern-Modus: ein cremefarbener Karteikarten-Zettel.
// Die Farben sind fest und hängen nicht vom Theme ab.
private val PAPER      = Color(0xFFF7F4EC)
/**
 * Bottom color of the card's vertical gradient, which starts at PAPER at the top edge.
 */
private val PAPER_EDGE = Color(0xFFE9E4D6)
private val PAPER_LINE = Color(0x14555044)   // sehr dezente Linien
private val INK        = Color(0xFF1A1A1A)   // dunkle Schriftfarbe auf Papier
/**
 * Used for the "FRAGE" label and the small note on the back face.
 */
private val INK_DIM    = Color(0xFF7A756A)   // gedämpft (Beschriftungen)

/**
 * Entry composable for the screen; the only inputs are the nav controller and the global
 * `SelectedCourse.course`.
 */
@Composable
fun FlashcardScreen(navController: NavHostController) {
    // Called before the loading check, so it also applies while the spinner is shown.
    ScreenshotProtection()

    val colors = MaterialTheme.colorScheme
    val accent = teal
    // These shades derive from `onBackground` and `surface`, so they follow the theme, unlike the
    // fixed paper colors above.
    val textMid = colors.onBackground.copy(alpha = 0.55f)
    val textDim = colors.onBackground.copy(alpha = 0.38f)
    val borderSoft = colors.onBackground.copy(alpha = 0.08f)
    val surfaceFaded = colors.surface.copy(alpha = 0.5f)
    val textFaint = colors.onBackground.copy(alpha = 0.30f)

    var questions by remember { mutableStateOf<List<Question>>(emptyList()) }
    // Keyed on Unit, so the load runs once per entry into composition; the callback replaces the
    // whole list, which recomposes the screen.
    LaunchedEffect(Unit) { QuestionRepository().loadQuestions(SelectedCourse.course) { questions = it } }

    // While the list is empty the function returns early, so none of the state below is created
    // until questions exist.
    if (questions.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize().then(auraBannerLayer(colors.background)),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator(color = accent) }
        // Returning here ends this composition pass; the next pass after `questions` is set
        // continues past this point.
        return
    }

    // Position in `questions`; the next/back buttons keep it between 0 and `questions.lastIndex`,
    // so `questions[index]` below stays in range.
    var index by remember { mutableStateOf(0) }
    var flipped by remember { mutableStateOf(false) }
    // Whether the explanation panel is expanded; it is collapsed on every flip and on every card
    // change.
    var showErkl by remember { mutableStateOf(false) }
    var reported by remember { mutableStateOf(false) }
    // First stage of reporting: true shows the yes/cancel row, and only "Ja, senden" actually
    // sends.
    var confirming by remember { mutableStateOf(false) }
    // Erklärung pro Karte neu zuklappen, wenn weitergeblättert wird
    LaunchedEffect(index) { showErkl = false }
    // Remembered so one repository instance serves every report made while this screen is shown.
    val reportRepo = remember { ReportRepository() }
    val current = questions[index]
    // Runs after each index change, so every new card starts front side up with the report flow
    // reset; this lets each card be reported on its own.
    LaunchedEffect(index) { flipped = false; reported = false; confirming = false }   // neue Karte → wieder die Frage vorn

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(colors.background))
            .padding(horizontal = 20.dp)
    ) {
        // Kopfzeile
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Leaves the screen by popping the back stack; no state here is saved.
            TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
                Text("← Zurück", color = textMid, fontSize = 13.sp)
            }
            // Shows a 1-based position, e.g. index 0 of 12 questions reads "Karte 1 / 12".
            Text(
                "Karte ${index + 1} / ${questions.size}",
                color = textMid, fontSize = 13.sp, fontWeight = FontWeight.Medium
            )
        }
        Spacer(Modifier.height(4.dp))
        // Fach-Untertitel
        Text(
            SelectedCourse.course.uppercase(),
            color = textDim, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp
        )

        // `getOrNull` turns an out-of-range `correctAnswer` into an empty back text instead of an
        // exception, e.g. 4 answers with `correctAnswer` 4 gives "".
        val answerText = current.answers.getOrNull(current.correctAnswer).orEmpty()

        // Die eigentliche Karte — mittig, mit Klick zum Umdrehen
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The card receives plain values only; `onTap` toggles `flipped` and also collapses
            // the explanation, so flipping back to the question hides it again.
            FlashCard(
                frontText = current.question,
                backText = answerText,
                imageUrl = current.imageUrl,
                answerImageUrl = current.answerImageUrl,
                flipped = flipped,
                accent = accent,
                onTap = { flipped = !flipped; showErkl = false }
            )
        }

        // The hint follows `flipped` right away, not the animated rotation, so it changes at the
        // start of the flip.
        Text(
            if (flipped) "Tippen, um die Frage zu sehen" else "Tippen, um die Antwort zu sehen",
            modifier = Modifier.fillMaxWidth(),
            color = textMid, fontSize = 12.sp, textAlign = TextAlign.Center
        )

        // Erklärung / Rechenweg — erst NACH dem Umdrehen, per Klick aufklappbar
        if (flipped && (current.erklaerung.isNotBlank() || current.loesungsweg.isNotBlank())) {
            // Reached only on the back side and only when at least one of `erklaerung` or
            // `loesungsweg` has non-blank text.
            Spacer(Modifier.height(12.dp))
            // Collapsed by default: a button that sets `showErkl` and swaps itself for the panel.
            if (!showErkl) {
                OutlinedButton(onClick = { showErkl = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Erklärung anzeigen", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                // Rounded panel with a translucent accent fill and an accent border; clip comes
                // before background so the fill follows the corners.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(accent.copy(alpha = 0.10f))
                        .border(1.dp, accent, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                ) {
                    // Each section is rendered only if its text is non-blank, so the panel can
                    // show one or both.
                    if (current.erklaerung.isNotBlank()) {
                        Text("ERKLÄRUNG", color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                        Spacer(Modifier.height(3.dp))
                        Text(current.erklaerung, color = colors.onSurface, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                    if (current.loesungsweg.isNotBlank()) {
                        // The gap appears only when both sections are shown, so a lone "RECHENWEG"
                        // has no extra space above it.
                        if (current.erklaerung.isNotBlank()) Spacer(Modifier.height(10.dp))
                        Text("RECHENWEG", color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                        Spacer(Modifier.height(3.dp))
                        Text(current.loesungsweg, color = colors.onSurface, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                }
            }
        }
        // Three mutually exclusive states follow: after sending a thank-you line, while confirming
        // a yes/cancel row, otherwise the report button.
        Spacer(Modifier.height(16.dp))

        // Fehler-Meldung + Blättern
        if (reported) {
            Text(
                "Danke! Frage gemeldet ✓",
                modifier = Modifier.fillMaxWidth(),
                color = accent, fontSize = 13.sp, textAlign = TextAlign.Center
            )
        } else if (confirming) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Wirklich melden?", color = textMid, fontSize = 13.sp)
                // `reported` is set alongside the send call, so the thank-you line appears without
                // waiting for `reportQuestion`; it holds until the index changes.
                TextButton(onClick = { confirming = false; reported = true; reportRepo.reportQuestion(current) }) {
                    Text("Ja, senden", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // Cancelling returns to the plain report button without sending anything.
                TextButton(onClick = { confirming = false }) {
                    Text("Abbrechen", color = textMid, fontSize = 13.sp)
                }
            }
        } else {
            // The first tap only enters confirmation; nothing is sent yet.
            TextButton(onClick = { confirming = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Antwort stimmt nicht? Frage melden", color = textMid, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Back does nothing at index 0, and next does nothing on the last card; both then show
        // faded colors. With 3 questions, lastIndex is 2, so next works from index 0 and 1 only.
        // Each successful advance increments "cardsLearned" through a new `QuestRepository` before
        // moving on. Going back never changes the stat.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Zurück — mit dezent abgesetztem Rand
            Card(
                onClick = { if (index > 0) index-- },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = if (index > 0) colors.surface else surfaceFaded),
                border = BorderStroke(1.dp, borderSoft)
            ) {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                    // Arrow color uses the same `index > 0` test as the click guard, so the look
                    // matches whether the tap has any effect.
                    Text("←", color = if (index > 0) colors.onSurface else textFaint, fontSize = 18.sp)
                }
            }
            // Weiter — in der Akzentfarbe
            Card(
                onClick = { if (index < questions.lastIndex) { QuestRepository().incStat("cardsLearned"); index++ } },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = if (index < questions.lastIndex) accent else surfaceFaded),
                border = if (index < questions.lastIndex) null else BorderStroke(1.dp, borderSoft)
            ) {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                    // White on accent while further cards exist; on the last card the arrow
                    // becomes faint and the card gets the soft border instead of none.
                    Text("→", color = if (index < questions.lastIndex) Color.White else textFaint, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Stateless apart from animation and scroll positions: the caller decides `flipped`, and the card
 * only reports taps.
 */
@Composable
// Die Karte selbst: ein liniertes Papier-Rechteck mit farbigem Rand links in der Akzentfarbe.
// Per graphicsLayer wird die Vorderseite zur Rückseite "gedreht" — wie beim Umklappen.
private fun FlashCard(
    frontText: String,
    backText: String,
    imageUrl: String,
    answerImageUrl: String,
    flipped: Boolean,
    accent: Color,
    onTap: () -> Unit
) {
    // Animates over 480 ms toward 0 or 180 degrees; a tap during the animation retargets from the
    // current angle rather than restarting.
    val rotation by animateFloatAsState(
        targetValue = if (flipped) 180f else 0f,
        animationSpec = tween(480),
        label = "flip"
    )
    // At 90 degrees the card is edge-on, so swapping faces there hides the switch; e.g. while
    // flipping forward, 100 degrees already shows the back.
    val showFront = rotation <= 90f   // jenseits der Mitte liegt die Rückseite oben
    // Jede Seite liegt in einem eigenen Scroll-Container, damit auch ein langer Text
    // auf einer Karte scrollbar ist.
    val frontScroll = rememberScrollState()
    // Each face keeps its own scroll position, so scrolling the answer does not move the question.
    val backScroll = rememberScrollState()
    // Beim Weiterblättern auf eine neue Karte direkt wieder ganz nach oben.
    LaunchedEffect(frontText, backText) { frontScroll.scrollTo(0); backScroll.scrollTo(0) }

    // Despite the name, this chain also sets size, rotation, paper gradient and tap handling.
    // `aspectRatio(1.5f)` makes height width/1.5, e.g. 300 dp wide gives 200 dp tall.
    // `graphicsLayer` comes before `shadow` so the shadow turns with the card, and `clip` follows
    // `shadow` so the shadow is not cut off. The gradient end at infinite y makes it run top to
    // bottom over the full height. A null indication means taps show no ripple.
    val shadowModifier = Modifier
        .fillMaxWidth()
        .aspectRatio(1.5f)
        .graphicsLayer {
            rotationY = rotation
            // Multiplying by `density` keeps the perspective depth similar across screens with
            // different pixel densities.
            cameraDistance = 14f * density   // winzige Tiefe für einen echten 3D-Flip
        }
        .shadow(elevation = 18.dp, shape = RoundedCornerShape(26.dp), clip = false)
        .clip(RoundedCornerShape(26.dp))
        .background(
            Brush.linearGradient(
                listOf(PAPER, PAPER_EDGE),
                start = Offset(0f, 0f),
                end = Offset(0f, Float.POSITIVE_INFINITY)
            )
        )
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { onTap() }
        )

    // Children stack in order: lines, then stripe, then content. Only the content box is
    // counter-rotated, so after a flip the lines and the left stripe appear mirrored onto the
    // right side.
    Box(
        modifier = shadowModifier,
        contentAlignment = Alignment.Center
    ) {
        // Feine Linien wie auf einem Notizzettel
        PaperLines()

        // Dezenter Rand links in der Akzentfarbe
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 0.dp)
                .width(6.dp)
                .fillMaxHeight()
                .background(accent.copy(alpha = 0.85f))
        )

        // Inhalt — die Rückseite wird gespiegelt, damit der Text beim Flip lesbar bleibt
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { rotationY = if (showFront) 0f else 180f }
                .padding(horizontal = 30.dp, vertical = 26.dp),
            contentAlignment = Alignment.Center
        ) {
            // Branches on `showFront`, not `flipped`, so the face changes at the animation's
            // midpoint rather than on tap.
            if (showFront) {
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(frontScroll),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.weight(1f))   // schiebt den Inhalt in die Mitte — bleibt bei kurzem Text zentriert
                    Text("FRAGE", color = INK_DIM, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                    Spacer(Modifier.height(14.dp))
                    // The image is added only for a non-empty URL and is capped at 120 dp high,
                    // scaled to fit without cropping.
                    if (imageUrl.isNotEmpty()) {
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth().heightIn(max = 120.dp),
                            contentScale = ContentScale.Fit
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    Text(frontText, color = INK, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center, lineHeight = 26.sp)
                    // Matches the top spacer's weight so the label, image and text sit centered
                    // vertically.
                    Spacer(Modifier.weight(1f))
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(backScroll),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.weight(1f))
                    // Unlike the grey "FRAGE" label, the answer label uses the accent color at 90%
                    // alpha.
                    Text("ANTWORT", color = accent.copy(alpha = 0.9f), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                    Spacer(Modifier.height(14.dp))
                    if (answerImageUrl.isNotEmpty()) {
                        AsyncImage(
                            model = answerImageUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth().heightIn(max = 120.dp),
                            contentScale = ContentScale.Fit
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // The answer uses a larger font and line height than the question (22/30 sp
                    // versus 19/26 sp).
                    Text(backText, color = INK, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center, lineHeight = 30.sp)
                    Spacer(Modifier.weight(1f))
                }
            }

            // Hinweis auf der Rückseite
            if (!showFront) {
                // Aligned to the content box's bottom-left inside its padding; it is part of the
                // back face only.
                Text(
                    "(Antwort ist nicht abschliessend)",
                    modifier = Modifier.align(Alignment.BottomStart),
                    color = INK_DIM,
                    fontSize = 8.sp,
                    fontStyle = FontStyle.Italic
                )
            }
        }
    }
}

@Composable
private fun PaperLines() {
    // Horizontal rules fill the card, clipped by the card's rounded shape.
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Spacing is 34 dp converted to pixels; at density 2 that is 68 px, so lines fall at 95.2,
        // 163.2, 231.2 px and so on while below the height.
        val step = 34.dp.toPx()
        var y = step * 1.4f
        while (y < size.height) {
            drawLine(
                color = PAPER_LINE,
                start = Offset(24f, y),
                end = Offset(size.width - 16f, y),
                strokeWidth = 1f
            )
            y += step
        }
    }
}
