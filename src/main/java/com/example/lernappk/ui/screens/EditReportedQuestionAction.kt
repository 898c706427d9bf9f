/*
 * Stores the reported question's id and text in the shared ReportEditFocus object, then navigates
 * to the ManageQuestions route built from the report's course.
 */
package com.example.lernappk.ui.screens

import androidx.navigation.NavHostController
import com.example.lernappk.admin.ReportEditFocus
import com.example.lernappk.quiz.ReportRepository
import com.example.lernappk.ui.navigation.Routes

internal class EditReportedQuestionAction(
    private val report: ReportRepository.ReportedQuestion,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // These fields are set before navigate, so they already hold this report's values when
        // navigation starts.
        ReportEditFocus.questionId = report.questionId
        ReportEditFocus.questionText = report.question
        navController.navigate(Routes.ManageQuestions.createRoute(report.course))
    }
}
