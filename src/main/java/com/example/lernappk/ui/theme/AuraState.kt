package com.example.lernappk.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.lernappk.shop.ShopCatalog

/** Globaler Aura-Zustand – Farben oder null (Basis = solid). */
object AuraState {
    var colors by mutableStateOf<List<String>?>(null)
    fun setFromAuraId(id: String?) {
        // Genau EIN Schreibzugriff: Farben ODER null.
        val item = if (id.isNullOrBlank()) null else ShopCatalog.byId(id)
        // An empty color list is stored as null, so auraBrush falls back to a solid background.
        colors = item?.colors?.takeIf { c -> c.isNotEmpty() }
    }
}
