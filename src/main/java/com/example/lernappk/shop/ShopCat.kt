/*
 * Immutable value holding one shop category's key, label, icon and note.
 */
package com.example.lernappk.shop

data class ShopCat(val key: String, val label: String, val icon: String, val note: String)
