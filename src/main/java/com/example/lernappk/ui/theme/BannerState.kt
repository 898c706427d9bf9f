/*
 * Holds the banner image URL that auraBannerLayer reads. setFromBannerId resolves an id through
 * ShopCatalog, and a blank id or an item without an image sets it to null.
 */
package com.example.lernappk.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.lernappk.shop.ShopCatalog

/** Aktives Banner-Bild (URL) oder null (→ Standard-Verlauf). */
object BannerState {
    var url by mutableStateOf<String?>(null)

    fun setFromBannerId(id: String?) {
        val item = if (id.isNullOrBlank()) null else ShopCatalog.byId(id)
        url = item?.img?.let { im -> ShopCatalog.artUrl(im) }
    }
}
