package com.example.lernappk.mess

/** Anschlussklemme im Messaufbau. */
data class MTerm(
    val x: Float, val y: Float, val label: String = "",
    val jack: String? = null, val src: Boolean = false, val col: Long? = null,
)
