/*
 * Stores settings, sign-in credentials, the guest demo flag and notes in one private
 * SharedPreferences file. Strings and booleans go through small get, set and remove helpers; the
 * credential and flag methods wrap them with fixed keys. Notes are kept as a single JSON array
 * string. Reads return null or a default when a key is missing.
 */
package cn.welmezo.logiai

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps preferences, credentials, long-term memory and notes in the app's SharedPreferences.
 */
class StorageManager(context: Context) {
    private val prefs = context.getSharedPreferences("logi", Context.MODE_PRIVATE)
    private val notesSerializer = ListSerializer(NoteSerializer)

    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * apply commits in memory at once and writes to disk in the background, so later reads see the
     * value immediately.
     */
    fun setString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    /**
     * Null when the key was never set, so callers can apply their own default.
     */
    fun getBool(key: String): Boolean? = if (prefs.contains(key)) prefs.getBoolean(key, false) else null

    fun setBool(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getAuthEmail(): String? = getString("logi_auth_email")

    fun setAuthEmail(email: String) = setString("logi_auth_email", email)

    fun getAuthCode(): String? = getString("logi_auth_code")

    fun setAuthCode(code: String) = setString("logi_auth_code", code)

    /**
     * Both keys are removed in one edit, so neither is left without the other.
     */
    fun clearAuth() {
        prefs.edit().remove("logi_auth_email").remove("logi_auth_code").apply()
    }

    fun setGuestDemoMode(enabled: Boolean) = setBool("logi_guest_demo", enabled)

    fun isGuestDemoModeEnabled(): Boolean = getBool("logi_guest_demo") ?: false

    /**
     * Missing or unreadable notes give an empty list.
     */
    fun getNotes(): List<Note> {
        val raw = getString("logi_notes") ?: return emptyList()
        // Malformed JSON falls back to an empty list instead of throwing, so a corrupt entry reads
        // as no notes.
        return runCatching { Json.decodeFromString(notesSerializer, raw) }.getOrDefault(emptyList())
    }

    fun setNotes(notes: List<Note>) = setString("logi_notes", Json.encodeToString(notesSerializer, notes))
}
