/*
 * Describes a topic by its formulas and a gen function that creates ETTask instances.
 */
package com.example.lernappk.et

data class ETTopic(
    val key: String,
    val lj: Int,
    val name: String,
    val icon: String,
    val formeln: List<String>,
    val gen: () -> ETTask,
    val pl: Boolean = false
)
