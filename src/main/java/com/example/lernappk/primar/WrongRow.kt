/*
 * One wrong-answer record; WrongRowTsDescComparator sorts these newest first by ts.
 */
package com.example.lernappk.primar

internal data class WrongRow(val kindId: String, val kindName: String, val fach: String, val klasse: Int, val frage: String, val loesung: String, val ts: Long)
