package com.example.lernappk.mess

/** Hindernis: achsenparalleles Rechteck. */
data class MObst(val x0: Float, val x1: Float, val y0: Float, val y1: Float)
