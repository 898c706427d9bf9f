package com.example.lernappk.primar

// ---------- Kinder ----------

internal data class KindRow(
    val id: String,
    val vorname: String,
    val alter: Int?,
    val geschlecht: String,
    val photoUrl: String = "",
    val avatarPaidImages: Int = 0,
)
