package com.example.lernappk.ui.screens

// Maps a list index to the key computed from the index and its item.
class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when the index lies outside items.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
