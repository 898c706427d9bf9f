/*
 * Runs one live duel round by round for the signed-in player and shows scores, a countdown, the
 * current question and its answer cards. A single Firestore snapshot listener drives everything:
 * each `DuelState` snapshot updates the opponent flag and resets per-question state when the
 * question index moves. It also starts `loadCurrentQuestion` and, on the creator's side, starts
 * `evaluateDuelRound` once both answers are present. A separate countdown effect, restarted per
 * loaded question, submits a timeout answer if the player never taps a card, while a tap records
 * the answer locally and submits it through `submitDuelAnswer`. When the duel's status becomes
 * "finished", the listener is removed and `onFinished` hands control back.
 */
package com.example.lernappk.duel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.lernappk.quiz.AnsweredQuestionRepository
import com.example.lernappk.ui.theme.ErrorRed
import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.auraBannerLayer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Used both for the correct answer card and for the "opponent has answered" status text.
 */
private val CorrectGreen = Color(0xFF2E7D32)

@Composable
fun DuelGameScreen(
    duelId: String,
    isCreator: Boolean,
    onFinished: () -> Unit
) {
    // Theme colours are read once per composition and shared by every card and text below; `gray`
    // is onBackground at 55% alpha, used for secondary labels and for cards that stay neutral
    // after answering.
    val bg = MaterialTheme.colorScheme.background
    val onSurface = MaterialTheme.colorScheme.onSurface
    val onBg = MaterialTheme.colorScheme.onBackground
    val tealColor = Teal
    val errorColor = ErrorRed
    val gray = onBg.copy(alpha = 0.55f)
    val surfaceColor = MaterialTheme.colorScheme.surface

    val auth = FirebaseAuth.getInstance()
    val currentUser = auth.currentUser
    // Without a signed-in user the composable returns before creating any state or listener, so
    // nothing is rendered.
    val uid = currentUser?.uid ?: return

    // Both repositories are remembered so recompositions reuse the same instances instead of
    // creating new ones each frame.
    val repository = remember { DuelRepository() }
    val answeredRepository = remember { AnsweredQuestionRepository() }
    val scope = rememberCoroutineScope()

    var duelState by remember { mutableStateOf(DuelState()) }
    // The raw MutableState is kept as well as the delegate because `loadCurrentQuestion` receives
    // the holder and writes the loaded question into it from its coroutine.
    val currentQuestionState = remember { mutableStateOf<DuelQuestion?>(null) }
    var currentQuestion by currentQuestionState
    var selectedAnswer by remember { mutableStateOf(ANSWER_NONE) }
    // `loadCurrentQuestion` sets this start timestamp; a tap subtracts it from the current time to
    // get the answer time in milliseconds.
    val questionStartTimeState = remember { mutableStateOf(0L) }
    val questionStartTime by questionStartTimeState
    var showResult by remember { mutableStateOf(false) }
    var feedbackMessage by remember { mutableStateOf("") }
    var hasAnswered by remember { mutableStateOf(false) }
    var opponentAnswered by remember { mutableStateOf(false) }
    // The holder, not its value, goes to the dispose handler, so disposal sees the registration
    // the listener effect stores later.
    val listenerState = remember { mutableStateOf<ListenerRegistration?>(null) }
    var listener by listenerState
    // Index of the question last handed to `loadCurrentQuestion`; -1 means none yet, which also
    // keeps the countdown effect idle.
    var lastLoadedQuestionIndex by remember { mutableStateOf(-1) }
    // Guards the creator against starting `evaluateDuelRound` more than once for the same round
    // while further snapshots arrive.
    var roundEvaluated by remember { mutableStateOf(false) }

    // Keyed on `duelId`, so the subscription is made once per duel; the registration is stored so
    // it can be removed on finish or disposal.
    LaunchedEffect(duelId) {
        listener = repository.listenToDuel(duelId) { duel ->
            val previousIndex = duelState.currentQuestion
            duelState = duel
            // Each side watches the other player's answer field: the creator checks
            // `joinerAnswer`, the joiner checks `creatorAnswer`.
            opponentAnswered = if (isCreator) duel.joinerAnswer != ANSWER_NONE else duel.creatorAnswer != ANSWER_NONE

            // Only the creator evaluates a round, once both players have answered
            if (isCreator && duel.creatorAnswer != ANSWER_NONE && duel.joinerAnswer != ANSWER_NONE &&
                duel.status == "active" && !roundEvaluated
            ) {
                // If the creator's question has not finished loading, evaluation is skipped for
                // this snapshot; `roundEvaluated` stays false, so a later snapshot can still
                // trigger it.
                val currentQ = currentQuestion
                if (currentQ != null) {
                    // Set before launching so the snapshots that the evaluation itself may produce
                    // do not launch it a second time.
                    roundEvaluated = true
                    scope.launch { evaluateDuelRound(repository, duelId, currentQ) }
                }
            }

            // The `lastLoadedQuestionIndex` check stops every snapshot of the same round from
            // reloading the question.
            if (duel.status == "active" && duel.questions.isNotEmpty() &&
                lastLoadedQuestionIndex != duel.currentQuestion
            ) {
                // Per-question UI state is cleared only when the index really moved since the
                // previous snapshot, e.g. from 2 to 3; this also re-arms `roundEvaluated` for the
                // new round.
                if (duel.currentQuestion != previousIndex) {
                    selectedAnswer = ANSWER_NONE
                    hasAnswered = false
                    opponentAnswered = false
                    showResult = false
                    roundEvaluated = false
                }
                lastLoadedQuestionIndex = duel.currentQuestion
                // Loading runs in the composition's scope, so the question and start time appear
                // asynchronously; until then the spinner branch below is shown.
                scope.launch { loadCurrentQuestion(repository, duel, currentQuestionState, questionStartTimeState) }
            }

            // Checked after the evaluation and loading steps; the listener is removed first so no
            // further snapshots arrive after `onFinished`.
            if (duel.status == "finished") {
                listener?.remove()
                onFinished()
            }
        }
    }

    // Falls back to 30 seconds when the duel holds no positive limit, for example before the first
    // snapshot fills `duelState`.
    val timePerQuestion = if (duelState.timePerQuestion > 0) duelState.timePerQuestion else 30
    // Only the initial value comes from here; the countdown effect resets it to the limit for
    // every new question.
    var timeLeftSeconds by remember { mutableStateOf(timePerQuestion) }

    // Restarts whenever a new question index is loaded or the status changes, cancelling the loop
    // of the previous question.
    LaunchedEffect(lastLoadedQuestionIndex, duelState.status) {
        // Idles until the duel is active and at least one question index has been loaded.
        if (duelState.status != "active" || lastLoadedQuestionIndex < 0) return@LaunchedEffect
        timeLeftSeconds = timePerQuestion
        // With a 30-second limit this loops about 30 times; a tap sets `hasAnswered`, which ends
        // the loop within one second.
        while (timeLeftSeconds > 0 && !hasAnswered) {
            delay(1000)
            // The check is repeated after the delay so a tap during that second does not also cost
            // a second.
            if (!hasAnswered) timeLeftSeconds--
        }
        // Time ran out: submit -2 as "no answer"
        if (timeLeftSeconds <= 0 && !hasAnswered) {
            hasAnswered = true
            selectedAnswer = ANSWER_NONE
            // If no question is loaded yet, nothing is written to the answer history; the timeout
            // is still submitted to the duel.
            currentQuestion?.let { q ->
                answeredRepository.saveAnswer(
                    questionText = q.question,
                    answers = q.answers,
                    correctAnswer = q.correctAnswer,
                    course = q.course,
                    profession = q.profession,
                    year = q.year,
                    wasCorrect = false,
                    mode = "duell"
                )
            }
            // A timeout reports the full limit as the answer time, e.g. 30 seconds becomes 30000
            // ms.
            submitDuelAnswer(repository, duelId, isCreator, ANSWER_TIMEOUT, (timePerQuestion * 1000).toLong())
        }
    }

    // Keyed on Unit, so the handler is registered once and runs when the screen leaves
    // composition.
    DisposableEffect(Unit) { DuelGameScreenOnDispose(listenerState) }

    // Scores are mapped to the local player's perspective using `isCreator`.
    val myScore = if (isCreator) duelState.creatorScore else duelState.joinerScore
    val opponentScore = if (isCreator) duelState.joinerScore else duelState.creatorScore
    val totalQuestions = duelState.questions.size
    // The stored index is zero-based; the header shows it plus one, e.g. index 0 of 10 questions
    // reads "1 / 10".
    val questionIndex = duelState.currentQuestion

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(bg))
            .padding(16.dp)
    ) {
        // Top bar: Scores
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // My score
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Du", color = tealColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = "$myScore",
                    color = onBg,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Question progress
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Frage", color = gray, fontSize = 12.sp)
                Text(
                    text = "${questionIndex + 1} / $totalQuestions",
                    color = onBg,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Opponent score
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Gegner", color = gray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = "$opponentScore",
                    color = onBg,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // The countdown is shown only while a question is loaded and still unanswered, and its
        // colour switches to the error colour at 5 seconds or less.
        if (!hasAnswered && currentQuestion != null) {
            Text(
                text = "\u23F1 ${timeLeftSeconds}s",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                color = if (timeLeftSeconds <= 5) errorColor else tealColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Question + Answers (scrollable)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Without a loaded question the `run` branch below shows a spinner instead of question
            // and answers.
            currentQuestion?.let { q ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = surfaceColor)
                ) {
                    Column(modifier = Modifier.padding(20.dp)) {
                        // An image is shown only when the question carries a non-empty URL.
                        if (q.imageUrl.isNotEmpty()) {
                            AsyncImage(
                                model = q.imageUrl,
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 200.dp)
                                    .padding(bottom = 12.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                        Text(
                            text = q.question,
                            color = onSurface,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            lineHeight = 24.sp,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // After answering, the picked card turns green if correct or red if wrong, and the
                // correct card is green in either case. E.g. correct index 2, picked 0: card 0
                // red, card 2 green, the rest neutral; after a timeout `selectedAnswer` is
                // `ANSWER_NONE`, so only the correct card changes.
                q.answers.forEachIndexed { index, answer ->
                    val containerColor = when {
                        !hasAnswered -> if (selectedAnswer == index) tealColor else surfaceColor
                        selectedAnswer == index && index == q.correctAnswer -> CorrectGreen
                        selectedAnswer == index && index != q.correctAnswer -> errorColor
                        index == q.correctAnswer && hasAnswered -> CorrectGreen
                        else -> surfaceColor
                    }
                    val contentColor = when {
                        !hasAnswered -> if (selectedAnswer == index) Color.White else onSurface
                        // Cards that keep the neutral surface after answering get grey text to
                        // fade them out.
                        containerColor == surfaceColor -> gray
                        else -> Color.White
                    }

                    Card(
                        onClick = {
                        if (!hasAnswered) {
                            // `selectedAnswer` and `hasAnswered` are set together, so the tap
                            // locks every card at once and later clicks are ignored by the guard
                            // above.
                            selectedAnswer = index
                            hasAnswered = true
                            // Elapsed milliseconds since `loadCurrentQuestion` stamped the start
                            // time.
                            val answerTime = System.currentTimeMillis() - questionStartTime
                            val wasCorrect = index == q.correctAnswer
                            // The answer is also recorded in the answer history in "duell" mode,
                            // including the chosen answer text.
                            answeredRepository.saveAnswer(
                                questionText = q.question,
                                answers = q.answers,
                                correctAnswer = q.correctAnswer,
                                course = q.course,
                                profession = q.profession,
                                year = q.year,
                                wasCorrect = wasCorrect,
                                mode = "duell",
                                userAnswer = answer
                            )
                            // Local state has already flipped, so colours and the waiting card
                            // update immediately while the submission runs in the background.
                            scope.launch {
                                submitDuelAnswer(repository, duelId, isCreator, index, answerTime)
                            }
                        }
                    },
                    modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = containerColor)
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text = answer,
                                color = contentColor,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }

                // The waiting card appears only after the local answer and shows the opponent flag
                // kept up to date by the snapshot listener.
                if (hasAnswered) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                    ) {
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = if (opponentAnswered) "Gegner hat geantwortet" else "Warte auf Gegner...",
                                color = if (opponentAnswered) CorrectGreen else gray,
                                fontSize = 14.sp
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))
            } ?: run {
                // Placeholder spacing keeps the spinner away from the score header while the
                // question loads.
                Spacer(modifier = Modifier.height(60.dp))
                CircularProgressIndicator(color = tealColor)
            }
        }
    }
}
