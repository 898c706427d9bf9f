/*
 * Evaluates arithmetic text by recursive descent, with all methods sharing the cursor i. expr
 * handles + and -, term handles * and /, factor handles ^, and base handles unary minus,
 * parentheses, sqrt and unsigned decimals. No whitespace is skipped.
 */
package com.example.lernappk.et

import kotlin.math.pow
import kotlin.math.sqrt

internal class Parser(val s: String) {
    var i = 0
    fun parse(): Double = expr()
    fun expr(): Double {
        var v = term()
        while (i < s.length && (s[i] == '+' || s[i] == '-')) {
            val op = s[i++]; val r = term(); v = if (op == '+') v + r else v - r
        }
        return v
    }
    fun term(): Double {
        var v = factor()
        while (i < s.length && (s[i] == '*' || s[i] == '/')) {
            val op = s[i++]; val r = factor(); v = if (op == '*') v * r else v / r
        }
        return v
    }
    fun factor(): Double {
        var b = base()
        // Recursing into factor makes ^ right-associative, so 2^3^2 gives 2^9 = 512.
        if (i < s.length && s[i] == '^') { i++; b = b.pow(factor()) }
        return b
    }
    fun base(): Double {
        // Minus binds tighter than ^, so "-2^2" gives (-2)^2 = 4.
        if (i < s.length && s[i] == '-') { i++; return -base() }
        if (i < s.length && s[i] == '(') {
            // A missing closing ")" is accepted silently.
            i++; val v = expr(); if (i < s.length && s[i] == ')') i++; return v
        }
        if (s.startsWith("sqrt", i)) {
            i += 4; if (i < s.length && s[i] == '(') i++
            val v = expr(); if (i < s.length && s[i] == ')') i++
            return sqrt(v)
        }
        val start = i
        while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
        if (i == start) throw RuntimeException("parse")
        return s.substring(start, i).toDouble()
    }
}
