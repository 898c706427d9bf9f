/*
 * Pairs a list of multimeter readings with a list of feedback lines.
 */
package com.example.lernappk.mess

data class MEvalResult(val readings: List<MReading>, val fb: List<MFb>)
