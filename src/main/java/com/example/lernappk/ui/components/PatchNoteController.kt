package com.example.lernappk.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lets callers reopen the patch note dialog on demand; they just flip [openRequested] to `true`.
 */
object PatchNoteController {
    /**
     * Compose state, so composables reading it recompose on change; starts false.
     */
    var openRequested by mutableStateOf(false)
}
