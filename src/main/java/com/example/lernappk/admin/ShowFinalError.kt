/*
 * Shows the last recorded generation error, or a fixed message when none was kept, and ends the
 * uploading state.
 */
package com.example.lernappk.admin

import androidx.compose.runtime.MutableState

    suspend fun ShowFinalError(letzterFehler: String, uploadState: MutableState<String>, isUploading: MutableState<Boolean>) {
                uploadState.value = if (letzterFehler.isNotEmpty()) letzterFehler else "Keine Fragen generiert"
                isUploading.value = false
            }
