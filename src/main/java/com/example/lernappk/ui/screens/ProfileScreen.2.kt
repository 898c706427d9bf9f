package com.example.lernappk.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.data.user.Rank
import com.example.lernappk.data.user.RankSystem
import com.example.lernappk.ui.components.RankBadge

// Readers and writers for the profile screen's remembered state values.
private fun readRank(state: MutableState<Rank?>): Rank? =
    state.value

private fun readLevel(state: MutableState<Int>): Int =
    state.value

private fun writeLevel(state: MutableState<Int>, lvl: Int) {
    state.value = lvl
}

private fun readCurrentLevel(state: MutableState<Int>): Int =
    state.value

private fun writeCurrentLevel(state: MutableState<Int>, lvl: Int) {
    state.value = lvl
}

private fun readDraftName(state: MutableState<String>): String =
    state.value

private fun readDisplayName(state: MutableState<String>): String =
    state.value

private fun readStep(state: MutableState<Int>): Int =
    state.value

private fun writeStep(state: MutableState<Int>, step: Int) {
    state.value = step
}

private fun readEditing(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeEditing(state: MutableState<Boolean>, editing: Boolean) {
    state.value = editing
}

private fun readNewName(state: MutableState<String>): String =
    state.value

private fun readEditText(state: MutableState<String>): String =
    state.value

private fun readSavedName(state: MutableState<String>): String =
    state.value

private fun readDialogOpen(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeDialogOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readTab(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * A value of true means the forum tab.
 */
private fun writeTab(state: MutableState<Boolean>, forum: Boolean) {
    state.value = forum
}

private fun readIndex(state: MutableState<Int>): Int =
    state.value

private fun writeIndex(state: MutableState<Int>, idx: Int) {
    state.value = idx
}

private fun readTitle(state: MutableState<String>): String =
    state.value

private fun readSubtitle(state: MutableState<String>): String =
    state.value

private fun readHint(state: MutableState<String>): String =
    state.value

private fun readCount(state: MutableState<Int>): Int =
    state.value

private fun writeCount(state: MutableState<Int>, count: Int) {
    state.value = count
}

// Closes the rank-up dialog
private fun profileRankCardDismiss(state: MutableState<Rank?>) { setRank(state, null) }

// Card announcing a newly reached rank
@Composable
private fun profileRankCard(
    scheme: ColorScheme,
    secondaryColor: Color,
    rank: Rank,
    buttonColor: Color,
    levelState: MutableState<Int>,
    rankState: MutableState<Rank?>,
) {
    // Taking the container color from scheme.surface keeps the card in step with the active color
    // scheme.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.surface)
    ) {
        Column(
            modifier = Modifier
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The wide letter spacing sets this short uppercase label apart from the rank name
            // below it.
            Text(
                "NEUER RANG",
                color = secondaryColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The prestige tier comes from the current level in levelState, not from
            // rank.minLevel, so the badge reflects where the player actually stands.
            RankBadge(
                rank,
                false,
                120.dp,
                RankSystem.prestigeForLevel(readCurrentLevel(levelState))
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                rank.name,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = rank.color
            )
            Spacer(modifier = Modifier.height(4.dp))
            // This shows the rank's threshold level, which can be lower than the current level if
            // the player passed several levels at once.
            Text(
                "Level ${rank.minLevel} erreicht",
                color = secondaryColor,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Passes null to setRank, the same call profileRankCardDismiss makes, so both the
            // button and the dismiss path leave the rank state empty.
            Button(
                onClick = { setRank(rankState, null) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonColor
                )
            ) { Text("Weiter!") }
        }
    }
}

// Leaves name editing and clears the entered text
private fun closeNameDialog(editingState: MutableState<Boolean>, editTextState: MutableState<String>) {
    // The editing flag is turned off before the text is reset, and both always happen together, so
    // the next edit starts from an empty string.
    writeEditing(editingState, false)
    setEditText(editTextState, "")
}

@Composable
private fun profileNameChangeTitle(scheme: ColorScheme) {
    Text("Name ändern", color = scheme.onSurface, fontWeight = FontWeight.Bold)
}
