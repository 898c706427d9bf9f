package com.example.lernappk.admin

class ItemContentTypeLookup(private val contentType : (Any?) -> Any?, private val items : List<*>) : (Any) -> Any? {
    override fun invoke(index: Any): Any? {
        // Converts the index to Int and returns that item's content type; the index must be in
        // range.
        return contentType(items[(index as Number).toInt()])
    }
}
