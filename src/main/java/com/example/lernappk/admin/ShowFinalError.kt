package com.example.lernappk.admin

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

    suspend fun ShowFinalError(letzterFehler: Ref.ObjectRef<String>, uploadState: MutableState<String>, isUploading: MutableState<Boolean>) {
                // Falls back to a fixed message when no error text was recorded; ends the upload.
                uploadState.value = if (letzterFehler.element.isNotEmpty()) letzterFehler.element else "Keine Fragen generiert"
                isUploading.value = false
            }
