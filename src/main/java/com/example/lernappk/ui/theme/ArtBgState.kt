package com.example.lernappk.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.lernappk.shop.ShopCatalog

/**
 * Hintergrund-App-Bild. ERSETZT (nicht geschichtet) das Banner-Bild.
 * null = kein eigenes Bild → Banner-Bild bleibt.
 */
object ArtBgState {
    var url by mutableStateOf<String?>(null)

    /**
     * A null, blank or unknown id, or an item without img, clears url, and the banner image shows
     * again.
     */
    fun setFromArtId(id: String?) {
        val item = if (id.isNullOrBlank()) null else ShopCatalog.byId(id)
        url = item?.img?.let { im -> ShopCatalog.artUrl(im) }
    }
}
