/*
 * Wraps reload as a no-argument callback, keeping the repository and both states it needs so the
 * call can run later.
 */
package com.example.lernappk.ui.screens

import androidx.compose.runtime.MutableState
import com.example.lernappk.quiz.ReportRepository

internal class ReloadReportsAfterDelete(
    private val repo: ReportRepository,
    private val loadingState: MutableState<Boolean>,
    private val reportsState: MutableState<List<ReportRepository.ReportedQuestion>>
) : () -> Unit {
    override fun invoke() {
        reload(repo, loadingState, reportsState)
    }
}
