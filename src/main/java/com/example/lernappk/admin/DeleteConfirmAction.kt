/*
 * Click handler that stores a document id in shared state to ask for delete confirmation.
 */
package com.example.lernappk.admin

import androidx.compose.runtime.MutableState

internal class DeleteConfirmAction(
    private val docId: String,
    private val deleteConfirm: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        deleteConfirm.value = docId
    }
}
