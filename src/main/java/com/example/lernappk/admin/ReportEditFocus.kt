package com.example.lernappk.admin

/**
 * Shared hand-off state: the id and text of the question to focus on when it is opened
 * for editing from a report.
 */
object ReportEditFocus {
    var questionId: String? = null
    var questionText: String? = null
    /**
     * Both fields are reset together so a later open never sees a stale id or text.
     */
    fun clear() {
        questionId = null
        questionText = null
    }
}
