package com.example.lernappk.ui.components

/**
 * Value holder; equal when icon, title and sub all match.
 */
private data class PNItem(val icon: String, val title: String, val sub: String)
