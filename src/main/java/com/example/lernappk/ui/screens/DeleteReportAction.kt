/*
 * Deletes one reported question by its document id, as a no-argument function usable wherever a ()
 * -> Unit is expected.
 */
package com.example.lernappk.ui.screens

import androidx.compose.runtime.MutableState
import com.example.lernappk.quiz.ReportRepository

internal class DeleteReportAction(
    private val repo: ReportRepository,
    private val report: ReportRepository.ReportedQuestion,
    private val loadingState: MutableState<Boolean>,
    private val reportsState: MutableState<List<ReportRepository.ReportedQuestion>>
) : () -> Unit {
    override fun invoke() {
        // The callback gets the same two MutableState objects this action holds, so its reload
        // writes into those states.
        repo.deleteReport(
            report.docId,
            ReloadReportsAfterDelete(repo, loadingState, reportsState)
        )
    }
}
