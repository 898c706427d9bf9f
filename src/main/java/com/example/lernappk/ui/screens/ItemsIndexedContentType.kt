package com.example.lernappk.ui.screens

// Reads the item at the index but provides no content type.
class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Always yields null, yet still throws for an index outside items.
     */
    override fun invoke(index: Int) = items[index]?.let { null }
}
