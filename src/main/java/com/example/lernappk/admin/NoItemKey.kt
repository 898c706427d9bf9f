/*
 * Function object that ignores its argument and always returns null.
 */
package com.example.lernappk.admin

object NoItemKey : (Any) -> Nothing? {
    override fun invoke(any: Any): Nothing? {
        return null
    }
}
