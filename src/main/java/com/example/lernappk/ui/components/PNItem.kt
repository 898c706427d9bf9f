package com.example.lernappk.ui.components

/**
 * Value holder; equal when icon, title and sub all match.
 * One bullet on a page. icon sits in a fixed 34dp column, so titles stay aligned whatever its
 * width.
 */
internal data class PNItem(val icon: String, val title: String, val sub: String)
