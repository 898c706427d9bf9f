package com.example.lernappk.admin

// Returns null for every item; used where no content type is given.
object ItemKeyNone : (Any?) -> Any? {
    /**
     * Always null, so every item falls into the same content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
