/*
 * Builds the item content for a lazy list of reported questions. The returned lambda takes a list
 * index, reads that entry from items and renders it as a card with 16 dp rounded corners in the
 * scheme's surface color, with ReportDetail inside. The colors, date format, navigation
 * controller, repository and four mutable state holders are captured once when the lambda is
 * created and are handed to every item.
 */
package com.example.lernappk.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.lernappk.quiz.ReportRepository
import java.text.SimpleDateFormat

/**
 * Item content for the reports list: one card per reported question.
 */
fun ReportItemContent(
    items: List<ReportRepository.ReportedQuestion>,
    cs: ColorScheme,
    dateFmt: SimpleDateFormat,
    textDim: Color,
    amber: Color,
    navController: NavHostController,
    repo: ReportRepository,
    accent: Color,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    reports: androidx.compose.runtime.MutableState<List<ReportRepository.ReportedQuestion>>,
    confirmDelete: androidx.compose.runtime.MutableState<ReportRepository.ReportedQuestion?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val q = items[index]
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cs.surface)
    ) {
        // Every parameter is forwarded as received, so each card's detail gets the same state
        // holder objects the caller owns, not copies. The index must lie within items, or the
        // lookup above throws.
        ReportDetail(
            q = q,
            dateFmt = dateFmt,
            textDim = textDim,
            cs = cs,
            amber = amber,
            navController = navController,
            repo = repo,
            accent = accent,
            loading = loading,
            reports = reports,
            confirmDelete = confirmDelete,
            busy = busy
        )
    }
}
