package com.example.lernappk.admin

import com.example.lernappk.data.model.Question

/**
 * Turns a list index into the key computed for the item at that index.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Pair<String, Question>?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
