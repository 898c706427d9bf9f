package com.example.lernappk.mess

/** Szene des Messaufbaus. */
data class MScene(
    val meters: List<MMeter>,
    val comps: List<MComp>,
    val terms: Map<String, MTerm>,
)
