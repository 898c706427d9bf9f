package com.example.lernappk.primar

// Orders groups by their overall percentage of correct answers (0 when nothing was answered).
internal class PairPercentComparator : Comparator<Pair<*, List<StatRow>>> {
    override fun compare(a: Pair<*, List<StatRow>>, b: Pair<*, List<StatRow>>): Int {
        // Whole-number percent: 2 right of 3 gives 66, so near groups can tie.
        val pA = a.second.sumOf { it.gesamt}.let { g -> if (g > 0) a.second.sumOf { it.richtig } * 100 / g else 0 }
        val pB = b.second.sumOf { it.gesamt}.let { g -> if (g > 0) b.second.sumOf { it.richtig } * 100 / g else 0 }
        // Ascending, so the lowest percentage comes first.
        return compareValues(pA, pB)
    }
}
