/*
 * One child's per-topic score row; the percent comparators read richtig and gesamt.
 */
package com.example.lernappk.primar

internal data class StatRow(val id: String, val kindId: String, val fach: String, val thema: String, val themaName: String, val klasse: Int, val richtig: Int, val gesamt: Int, val runden: Int, val kindName: String, val zuletzt: Long)
