/*
 * Shows the exception message, prefixed with "Fehler: ", as upload status.
 */
package com.example.lernappk.admin

import androidx.compose.runtime.MutableState

    suspend fun ShowErrorStatus(e: Exception, uploadState: MutableState<String>) {
            uploadState.value = "Fehler: ${e.message}"
        }
