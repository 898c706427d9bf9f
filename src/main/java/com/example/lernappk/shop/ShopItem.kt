/*
 * Immutable description of one shop item. ShopRepository uses id for purchases and equipping, and
 * cat as the equipped slot name. The optional visual fields default to null, empty or zero.
 */
package com.example.lernappk.shop

data class ShopItem(
    val id: String,
    val cat: String,
    val name: String,
    val rarity: String,
    val price: Int,
    val img: String? = null,
    val colors: List<String> = emptyList(),
    val color: String? = null,
    val emblem: String? = null,
    val emoji: String? = null,
    val minLevel: Int = 0,
    val since: Long = 0L,
    val exclusive: Boolean = false,
    val icon: String? = null,
    val retired: Boolean = false,
)
