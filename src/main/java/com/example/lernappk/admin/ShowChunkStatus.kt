/*
 * Shows 1-based progress, e.g. index 0 of 3 chunks reads "Chunk 1/3...".
 */
package com.example.lernappk.admin

import androidx.compose.runtime.MutableState

    suspend fun ShowChunkStatus(chunkIndex: Int, chunks: List<String>, uploadState: MutableState<String>) {
      uploadState.value = "Chunk ${chunkIndex + 1}/${chunks.size}..."
  }
