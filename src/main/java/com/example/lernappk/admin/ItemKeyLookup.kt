package com.example.lernappk.admin

/**
 * Turns a list index into the key computed for the item at that index; the index must be in
 * range.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
