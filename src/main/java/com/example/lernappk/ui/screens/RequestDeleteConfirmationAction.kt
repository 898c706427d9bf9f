package com.example.lernappk.ui.screens

import androidx.compose.runtime.MutableState
import com.example.lernappk.quiz.ReportRepository

// Marks the report as the one awaiting delete confirmation.
internal class RequestDeleteConfirmationAction(
    private val report: ReportRepository.ReportedQuestion,
    private val confirmDeleteState: MutableState<ReportRepository.ReportedQuestion?>
) : () -> Unit {
    override fun invoke() {
        // Nothing is deleted here; this replaces any report already awaiting confirmation.
        confirmDeleteState.value = report
    }
}
