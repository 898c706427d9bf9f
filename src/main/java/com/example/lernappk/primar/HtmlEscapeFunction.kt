/*
 * Wraps htmlEscapeP as a String-to-String function object that can be passed where a function is
 * expected.
 */
package com.example.lernappk.primar

internal object HtmlEscapeFunction : (String) -> String {
    override fun invoke(text: String): String = htmlEscapeP(text)
}

/** Maskiert &, <, >, " und ' für HTML. */
fun htmlEscapeP(text: String): String = android.text.TextUtils.htmlEncode(text)
