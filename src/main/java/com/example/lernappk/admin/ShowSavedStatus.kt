/*
 * Reports saved questions and source pages, e.g. 12 questions from 6 pages, then clears the
 * uploading flag to end the upload.
 */
package com.example.lernappk.admin

import androidx.compose.runtime.MutableState
import com.example.lernappk.data.model.Question

    suspend fun ShowSavedStatus(allQuestions: MutableList<Question>, pages: List<String>, uploadState: MutableState<String>, isUploading: MutableState<Boolean>) {
                uploadState.value = "${allQuestions.size} Fragen aus ${pages.size} Seiten gespeichert!"
                isUploading.value = false
            }
