/*
 * Shows how many extracted pages question generation will work through.
 */
package com.example.lernappk.admin

import androidx.compose.runtime.MutableState

    suspend fun ShowGeneratingStatus(pages: List<String>, uploadState: MutableState<String>) {
          uploadState.value = "Generiere Fragen aus ${pages.size} Seiten..."
        }
