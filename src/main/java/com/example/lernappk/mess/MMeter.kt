package com.example.lernappk.mess

/** Position eines Messgeräts im Messaufbau. */
data class MMeter(val cx: Float, val cy: Float)
