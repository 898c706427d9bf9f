package com.example.lernappk.admin

import com.example.lernappk.data.model.Question

/**
 * Turns a list index into the content type of the item at that index.
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Pair<String, Question>?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
