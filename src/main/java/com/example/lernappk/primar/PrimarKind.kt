/*
 * Stores the active child's id and name in private SharedPreferences; get returns null until set
 * has stored an id.
 */
package com.example.lernappk.primar

import android.content.Context

/**
 * aktives Kind der Primar-Seite, gespeichert in den SharedPreferences "app_prefs"
 */
object PrimarKind {
    private const val PREF = "app_prefs"
    fun get(ctx: Context): Pair<String, String>? {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Without a stored id, any stored name is ignored.
        val id = sp.getString("primar_kind_id", null) ?: return null
        return id to (sp.getString("primar_kind_name", "") ?: "")
    }
    fun set(ctx: Context, id: String?, name: String) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
        // A null id clears both keys together.
        if (id == null) { sp.remove("primar_kind_id"); sp.remove("primar_kind_name") }
        else { sp.putString("primar_kind_id", id); sp.putString("primar_kind_name", name) }
        // apply writes the changes in the background.
        sp.apply()
    }
}
