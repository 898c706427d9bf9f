/*
 * Merges terminal ids joined by wires into shared nodes with union-find, then numbers each node 0,
 * 1, 2 in the order nodeOf first sees it.
 */
package com.example.lernappk.mess

// --- Netlistenbildung: klemmen, durch Kabel verbunden, teilen sich einen knoten ---
internal class NodeMap(termIds: Set<String>, wires: List<Pair<String, String>>) {
    private val parent = HashMap<String, String>()
    init {
        for (t in termIds) parent[t] = t
        // A wire with an end outside termIds is skipped; nodeOf needs an id that was in termIds.
        for ((a, b) in wires) if (parent.containsKey(a) && parent.containsKey(b))
            parent[find(a)] = find(b)
    }
    private fun find(x0: String): String {
        var x = x0
        while (parent[x] != x) { parent[x] = parent[parent[x]!!]!!; x = parent[x]!! }
        return x
    }
    private val roots = HashMap<String, Int>(); var count = 0
        private set
    fun nodeOf(t: String): Int { val r = find(t); return roots.getOrPut(r) { count++ } }
}
