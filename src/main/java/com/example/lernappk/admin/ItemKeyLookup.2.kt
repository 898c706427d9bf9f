package com.example.lernappk.admin

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items : List<*>) : (Any) -> Any? {
    override fun invoke(index: Any): Any? {
        // Converts the index to Int and looks up that item's key; the index must be in range.
        return key(items[(index as Number).toInt()])
    }
}
