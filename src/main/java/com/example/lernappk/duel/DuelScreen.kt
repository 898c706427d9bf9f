/*
 * Lets a signed-in user start a two-player quiz duel for the current profession, year and course.
 * The user either creates a duel and waits for an opponent, or enters a six-digit code to join
 * one. Remembered state drives the screen: mode chooses between the chooser, the create card and
 * the join card, and isWaiting overrides all three once a duel exists. Creating calls
 * DuelRepository.createDuel, optionally sends an invite to a chosen friend, then listens on the
 * duel and calls onDuelStarted with true when its status becomes "active". Joining calls joinDuel
 * and on SUCCESS calls onDuelStarted with false right away, while one Firestore listener
 * registration is shared by the create handler, the cancel button and a DisposableEffect.
 */
package com.example.lernappk.duel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.course.SelectedCourse
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.data.user.Presence
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.social.FriendRow
import com.example.lernappk.social.FriendsRepository
import com.example.lernappk.ui.theme.ErrorRed
import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.auraBannerLayer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.launch

/**
 * The two callbacks are how the screen hands control back: onDuelStarted receives the duel code
 * and whether this device created the duel, and onBack is reachable only from the chooser.
 */
@Composable
fun DuelScreen(
    onDuelStarted: (duelId: String, isChallenger: Boolean) -> Unit,
    onBack: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    val teal = Teal
    val textMuted = colorScheme.onBackground.copy(alpha = 0.55f)
    val divider = colorScheme.onBackground.copy(alpha = 0.12f)
    // The elvis return ends this composable before any state is remembered, so with no signed-in
    // user nothing is drawn and no repository is created.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return

    // remember keeps one DuelRepository across recompositions, so the create handler, the join
    // handler and the cancel button all use the same instance.
    val repo = remember { DuelRepository() }
    val scope = rememberCoroutineScope()

    // The selection is read from SelectedProfession, SelectedYear and SelectedCourse on each
    // composition and feeds both createDuel and the invite subtitle.
    val profession = SelectedProfession.profession
    val year = SelectedYear.year
    val course = SelectedCourse.course
    // Year 0 drops the year segment: profession "X", year 0 and course "Y" give "X · Y", while
    // year 2 gives "X · 2. Lehrjahr · Y".
    val subtitle = if (year == 0) "$profession · $course" else "$profession · $year. Lehrjahr · $course"

    // Only "", "create" and "join" are matched by the when below, so any other value would make
    // that when show nothing.
    var mode by remember { mutableStateOf("") }  // "" | "create" | "join"
    // Für Code-Eingabe (Beitreten)
    var joinCode by remember { mutableStateOf("") }
    // Holds the code returned by createDuel; the waiting card displays it and the cancel button
    // passes it to deleteDuel.
    var duelCode by remember { mutableStateOf("") }
    // Disables the create and join buttons while a request runs and swaps their label for a
    // spinner; each handler resets it in finally, so it clears on success and on failure alike.
    var isBusy by remember { mutableStateOf(false) }
    // Shared by the create and join cards; each new request clears it before it starts.
    var errorMsg by remember { mutableStateOf("") }
    // When true, the waiting card replaces whatever mode would show, because isWaiting is the
    // first case of the when.
    var isWaiting by remember { mutableStateOf(false) }
    // Kept in state so that the create handler, the listener callback, the cancel button and the
    // dispose effect all reach the same registration.
    var listenerReg by remember { mutableStateOf<ListenerRegistration?>(null) }
    // Defaults to 30, the first entry of timeOptions, so one option card is selected from the
    // start.
    var secondsPerQuestion by remember { mutableStateOf(30) }
    val timeOptions = listOf(30, 45, 60)

    // Freundes-Auswahl (optional, für gezielte Einladung beim Erstellen)
    val friendsRepo = remember { FriendsRepository() }
    // Used only by the create handler, and only when a friend has been picked.
    val inviteRepo = remember { DuelInviteRepository() }
    // Starts empty and is filled by loadFriends; until then the friend picker on the create card
    // stays hidden.
    var friends by remember { mutableStateOf<List<FriendRow>>(emptyList()) }
    // A null uid means an open duel joined by code; a non-null one makes the create handler send
    // an invite and changes the message on the waiting card.
    var selectedFriendUid by remember { mutableStateOf<String?>(null) }
    var selectedFriendName by remember { mutableStateOf("") }
    // Drives the dropdown below; the button opens it, and every menu item and the dismiss callback
    // close it again.
    var friendsMenuOpen by remember { mutableStateOf(false) }
    // Read from the name field of the user's document, falling back to an empty string, and passed
    // as the sender name in the invite.
    var myName by remember { mutableStateOf("") }

    // Keyed on Unit, so both loads start once when the screen enters composition and are not
    // repeated on recomposition; their callbacks write into the state above, which recomposes the
    // screen.
    LaunchedEffect(Unit) {
        // Freunde laden
        friendsRepo.loadFriends { friends = it }
        // Eigenen Namen laden
        FirebaseFirestore.getInstance().collection("users").document(uid).get()
            .addOnSuccessListener { myName = it.getString("name") ?: "" }
    }

    // Removes the duel listener when the screen leaves composition, so a duel that turns active
    // later no longer reaches onDuelStarted for a screen that is gone.
    DisposableEffect(Unit) {
        onDispose { listenerReg?.remove() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(colorScheme.background))
            .padding(24.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "", fontSize = 52.sp)
            Spacer(Modifier.height(8.dp))
            Text(text = "Duell", color = colorScheme.onBackground, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Text(text = subtitle, color = teal, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(40.dp))

            // The order of the cases matters. isWaiting is tested first, so after a duel is
            // created the waiting card shows even though mode is still "create". After a cancel,
            // isWaiting is false again and the create card comes back.
            when {
                // ── Warten auf Gegner ─────────────────────────────────────────
                isWaiting -> Card(
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("Duell-Code", color = textMuted, fontSize = 14.sp)
                        Spacer(Modifier.height(8.dp))
                        // The create handler sets duelCode before it sets isWaiting, so this card
                        // is never composed before the code is set.
                        Text(
                            text = duelCode,
                            color = teal,
                            fontSize = 48.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 8.sp
                        )
                        Spacer(Modifier.height(8.dp))
                        // Shows the value chosen on the create card, the same one passed to
                        // createDuel.
                        Text(
                            "${secondsPerQuestion}s pro Frage",
                            color = textMuted, fontSize = 13.sp
                        )
                        Spacer(Modifier.height(16.dp))
                        // The text and its color both depend on whether a friend was chosen.
                        // Creating a duel does not clear selectedFriendUid, so it still reflects
                        // that choice here.
                        Text(
                            text = if (selectedFriendUid != null) "✓ Einladung an $selectedFriendName gesendet"
                            else "Teile diesen Code mit deinem Gegner",
                            color = if (selectedFriendUid != null) Color(0xFF37D67A) else textMuted,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(24.dp))
                        CircularProgressIndicator(
                            modifier = Modifier.size(32.dp),
                            color = teal,
                            strokeWidth = 3.dp
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("Warte auf Gegner...", color = textMuted, fontSize = 14.sp)
                        Spacer(Modifier.height(24.dp))
                        // The listener is removed before the duel is cancelled, so onDuelStarted
                        // cannot fire for a duel that is being torn down. duelCode is kept, and
                        // deleteDuel uses it after the coroutine starts.
                        TextButton(onClick = {
                            isWaiting = false
                            listenerReg?.remove()
                            scope.launch { repo.deleteDuel(duelCode) }
                        }, content = cancelButtonLabel)
                    }
                }

                // ── Auswahl: Erstellen oder Beitreten ─────────────────────────
                mode.isEmpty() -> {
                    // In the chooser, both buttons only change mode; no request is made until the
                    // user confirms on the next card.
                    Button(
                        onClick = { mode = "create" },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = teal),
                        content = createDuelButtonLabel
                    )

                    Spacer(Modifier.height(16.dp))

                    // Switching to "join" shows the code entry card; errorMsg is not touched here.
                    OutlinedButton(
                        onClick = { mode = "join" },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, teal)
                    ) {
                        Text(" Duell beitreten", color = teal, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    }

                    Spacer(Modifier.height(24.dp))
                    // The create and join cards go back by resetting mode to "" rather than
                    // calling onBack.
                    TextButton(onClick = onBack) {
                        Text("Zurück", color = textMuted, fontSize = 14.sp)
                    }
                }

                // ── Duell erstellen ───────────────────────────────────────────
                mode == "create" -> Card(
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(modifier = Modifier.padding(24.dp)) {
                        Text(
                            "Duell erstellen",
                            color = colorScheme.onSurface,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "15 zufällige Fragen aus $course",
                            color = textMuted,
                            fontSize = 14.sp
                        )

                        Spacer(Modifier.height(20.dp))
                        Text("Zeit pro Frage", color = textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        // One card per entry in timeOptions, each with weight 1f, so the three
                        // options share the row width equally.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            timeOptions.forEach { s ->
                                val selected = secondsPerQuestion == s
                                // Tapping a card stores its seconds value. selected is recomputed
                                // on the next composition, so the teal background and white text
                                // move to the tapped card.
                                Card(
                                    onClick = { secondsPerQuestion = s },
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = if (selected) teal else
                                            colorScheme.background
                                    ),
                                    modifier = Modifier.weight(1f)
                                ) {
                                    Box(
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            "${s}s",
                                            color = if (selected) Color.White else colorScheme.onSurface,
                                            fontSize = 15.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(Modifier.height(20.dp))

                        // Freunde-Picker (optional)
                        if (friends.isNotEmpty()) {
                            // This picker appears only when loadFriends returned at least one
                            // friend.
                            Text(
                                "Gegen einen Freund? (optional)",
                                color = textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(8.dp))
                            Box {
                                OutlinedButton(
                                    onClick = { friendsMenuOpen = true },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(
                                        if (selectedFriendName.isBlank()) "— offen, per Code —"
                                        else selectedFriendName,
                                        color = colorScheme.onSurface
                                    )
                                }
                                // friendsMenuOpen alone controls whether the menu is expanded.
                                DropdownMenu(
                                    expanded = friendsMenuOpen,
                                    onDismissRequest = { friendsMenuOpen = false }
                                ) {
                                    // This first item resets the choice to an open duel by
                                    // clearing both the uid and the name, which also brings back
                                    // the placeholder text on the button above, since that text
                                    // checks isBlank.
                                    DropdownMenuItem(
                                        text = openCodeLabel,
                                        onClick = {
                                            selectedFriendUid = null
                                            selectedFriendName = ""
                                            friendsMenuOpen = false
                                        }
                                    )
                                    // Each friend item stores uid and name together. The st suffix
                                    // is added only when Presence.isOnline reports that friend's
                                    // lastActive as online.
                                    friends.forEach { f ->
                                        DropdownMenuItem(
                                            text = {
                                                val st = if (Presence.isOnline(f.lastActive)) " " else ""
                                                Text("${f.name}$st")
                                            },
                                            onClick = {
                                                selectedFriendUid = f.uid
                                                selectedFriendName = f.name
                                                friendsMenuOpen = false
                                            }
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(20.dp))
                        }

                        // On this card the message can only come from a failed create.
                        if (errorMsg.isNotEmpty()) {
                            Text(errorMsg, color = ErrorRed, fontSize = 13.sp)
                            Spacer(Modifier.height(12.dp))
                        }

                        // On tap: busy is set and the error cleared, then a coroutine runs
                        // createDuel, stores the code, shows the waiting card, sends the optional
                        // invite and registers a listener on the new code, in that order.
                        Button(
                            onClick = {
                                isBusy = true; errorMsg = ""
                                scope.launch {
                                    try {
                                        // Receives the current selection and the chosen seconds
                                        // per question, and returns the code an opponent joins
                                        // with.
                                        val code = repo.createDuel(uid, profession, year, course, secondsPerQuestion)
                                        duelCode = code
                                        isWaiting = true
                                        // The invite is sent only when a friend was picked; it
                                        // carries the sender name, the duel code and the subtitle.
                                        selectedFriendUid?.let { friendUid ->
                                            inviteRepo.send(friendUid, myName, code, subtitle)
                                        }
                                        // The callback runs on each update of the duel. When
                                        // status is "active" it removes the registration before
                                        // navigating, so later updates of the same duel do not
                                        // call onDuelStarted again; true marks this device as the
                                        // creator.
                                        listenerReg = repo.listenToDuel(code) { duel ->
                                            if (duel.status == "active") {
                                                listenerReg?.remove()
                                                onDuelStarted(code, true)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // createDuel throws when the duel cannot be stored.
                                        errorMsg = "Fehler beim Erstellen. Versuche es nochmal."
                                    } finally {
                                        // Runs whether createDuel succeeded or threw, so after an
                                        // error the button can be tapped again.
                                        isBusy = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape = RoundedCornerShape(14.dp),
                            enabled = !isBusy,
                            colors = ButtonDefaults.buttonColors(containerColor = teal)
                        ) {
                            // While busy the button shows a small white spinner instead of its
                            // label, and enabled = !isBusy blocks a second tap.
                            if (isBusy) CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color.White, strokeWidth = 2.dp
                            )
                            else Text("Duell starten", color = Color.White, fontWeight = FontWeight.Bold)
                        }

                        Spacer(Modifier.height(12.dp))
                        // Only resets mode; the chosen time, the friend and any error message stay
                        // as they are.
                        TextButton(onClick = { mode = "" }, modifier = Modifier.fillMaxWidth()) {
                            Text("Zurück", color = textMuted)
                        }
                    }
                }

                // ── Duell beitreten ───────────────────────────────────────────
                mode == "join" -> Card(
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(modifier = Modifier.padding(24.dp)) {
                        Text(
                            "Duell beitreten",
                            color = colorScheme.onSurface,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(16.dp))

                        // The length check runs on the raw input before filtering. Input longer
                        // than six characters is dropped whole and the field keeps its previous
                        // value, while shorter input keeps only its digits: typing "12a" after
                        // "12" leaves "12".
                        OutlinedTextField(
                            value = joinCode,
                            onValueChange = { if (it.length <= 6) joinCode = it.filter { c -> c.isDigit() } },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("6-stelliger Code", color = textMuted) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = colorScheme.onSurface,
                                unfocusedTextColor = colorScheme.onSurface,
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedBorderColor = teal,
                                unfocusedBorderColor = divider
                            )
                        )

                        if (errorMsg.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Text(errorMsg, color = ErrorRed, fontSize = 13.sp)
                        }

                        Spacer(Modifier.height(24.dp))
                        // The button stays enabled for short codes. The length check inside
                        // onClick shows a message and returns, so a request is made only with
                        // exactly six digits.
                        Button(
                            onClick = {
                                if (joinCode.length != 6) {
                                    errorMsg = "Bitte einen 6-stelligen Code eingeben"
                                    return@Button
                                }
                                isBusy = true; errorMsg = ""
                                scope.launch {
                                    try {
                                        // On success the joiner moves on at once with the entered
                                        // code, false marking the joiner. On failure the reason is
                                        // shown and the user stays on this card.
                                        when (repo.joinDuel(joinCode, uid)) {
                                            JoinResult.SUCCESS -> onDuelStarted(joinCode, false)
                                            JoinResult.INVALID_CODE -> errorMsg = "Code ungültig oder Duell bereits gestartet"
                                            JoinResult.NO_ACCESS -> errorMsg = "Zugang nicht möglich — du hast diesen Bereich nicht gekauft."
                                        }
                                    } catch (e: Exception) {
                                        // Any exception from joinDuel shows its message directly;
                                        // a null message leaves errorMsg empty, and the error text
                                        // is then not shown.
                                        errorMsg = e.message ?: ""
                                    } finally {
                                        isBusy = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape = RoundedCornerShape(14.dp),
                            enabled = !isBusy,
                            colors = ButtonDefaults.buttonColors(containerColor = teal)
                        ) {
                            // Same busy pattern as the create button: a spinner replaces the
                            // label, and enabled = !isBusy blocks repeat taps.
                            if (isBusy) CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color.White, strokeWidth = 2.dp
                            )
                            else Text("Beitreten", color = Color.White, fontWeight = FontWeight.Bold)
                        }

                        Spacer(Modifier.height(12.dp))
                        // Clears errorMsg as well as mode, so a join error is not carried back to
                        // the chooser.
                        TextButton(
                            onClick = { mode = ""; errorMsg = "" },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Zurück", color = textMuted) }
                    }
                }
            }
        }
    }
}
