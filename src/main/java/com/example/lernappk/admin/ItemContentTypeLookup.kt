package com.example.lernappk.admin

/**
 * Turns a list index into the content type of the item at that index; the index must be in
 * range.
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
