/*
 * Orders rows ascending by truncated integer percent correct; gesamt 0 counts as 0, and 2 of 3
 * gives 66.
 */
package com.example.lernappk.primar

internal class StatRowPercentComparator : Comparator<StatRow> {
    override fun compare(a: StatRow, b: StatRow): Int =
        compareValues(
            if (a.gesamt > 0) a.richtig * 100 / a.gesamt else 0,
            if (b.gesamt > 0) b.richtig * 100 / b.gesamt else 0,
        )
}
