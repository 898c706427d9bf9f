package com.example.lernappk.primar

// Newest wrong answers first.
internal class WrongRowTsDescComparator : Comparator<WrongRow> {
    /**
     * Arguments are swapped so a larger ts sorts first; equal ts compare as 0.
     */
    override fun compare(a: WrongRow, b: WrongRow) = compareValues(b.ts, a.ts)
}
