/*
 * Stores one email and password pair in an encrypted preferences file; save, get, has and clear
 * each reopen the file through prefs.
 */
package com.example.lernappk.auth

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Verschluesselte Login-Speicherung via Android EncryptedSharedPreferences
 * (AES-256 GCM, Master-Key im Android Keystore).
 */
object CredentialStore {
    private const val FILE = "lernstrom_creds"

    /**
     * Key or file creation errors yield null, so save and clear then do nothing and get reports no
     * stored login.
     */
    private fun prefs(ctx: Context): SharedPreferences? = try {
        val masterKey = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            ctx,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        null
    }

    fun save(ctx: Context, email: String, password: String) {
        prefs(ctx)?.edit()?.putString("email", email)?.putString("password", password)?.apply()
    }

    fun get(ctx: Context): Pair<String, String>? {
        val p = prefs(ctx) ?: return null
        val e = p.getString("email", null)
        val w = p.getString("password", null)
        // Both values must be non-empty; a pair with an empty password counts as absent, which is
        // also what has checks.
        return if (e.isNullOrEmpty() || w.isNullOrEmpty()) null else e to w
    }

    fun has(ctx: Context): Boolean = get(ctx) != null

    fun clear(ctx: Context) {
        prefs(ctx)?.edit()?.clear()?.apply()
    }
}
