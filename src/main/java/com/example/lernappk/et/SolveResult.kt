/*
 * Outcome of a solve: ok flag, optional error, AC flag, frequency (default 50.0), branches and
 * totals.
 */
package com.example.lernappk.et

data class SolveResult(
    val ok: Boolean,
    val error: String? = null,
    val ac: Boolean = false,
    val frequency: Double = 50.0,
    val branches: List<Branch> = emptyList(),
    val totals: Totals? = null
)
