/*
 * Adds one palette entry per symbol to a lazy list, and tapping an entry calls addComp with that
 * symbol. The click lambda is remembered per type, so it keeps its identity across recompositions.
 */
package com.example.lernappk.et

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Dp

internal fun LazyListScope.paletteItems(
    symbols: List<String>,
    iconSz: Dp,
    comps: SnapshotStateList<EtComp>,
    cnt: MutableState<Int>,
    result: MutableState<SolveResult?>,
    sim: MutableState<Boolean>,
) {
    itemsIndexed(symbols) { _, type ->
        PaletteSym(type, iconSz, remember(type) { { addComp(comps, cnt, result, sim, type) } })
    }
}
