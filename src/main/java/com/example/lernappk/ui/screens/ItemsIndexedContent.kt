package com.example.lernappk.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Renders one leaderboard row; clicking it opens the profile of entries with a uid.
class ItemsIndexedContent(
    private val items: List<Any?>,
    private val profileUid: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException unless every item is a LeaderboardEntry.
        val entry = items[i] as LeaderboardEntry
        val rankStr = "${entry.rank}."
        // Keyed on the entry, so the lambda is recreated only when its field values change.
        val onClick = remember(entry) {
            { if (entry.uid.isNotBlank()) profileUid.value = entry.uid }
        }
        LeaderboardRow(entry, rankStr, onClick)
    }
}
