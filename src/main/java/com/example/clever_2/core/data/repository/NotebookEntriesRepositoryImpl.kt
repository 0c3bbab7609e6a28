package com.example.clever_2.core.data.repository

import android.content.Context
import com.example.clever_2.core.model.repository.NotebookEntriesRepository

/**
 * Implementation of [NotebookEntriesRepository] backed by SharedPreferences.
 *
 * Stores notebook entries as a single JSON string under [KEY_JSON].
 * Reads and clears legacy plain-text content under [KEY_LEGACY].
 */
class NotebookEntriesRepositoryImpl(
    private val context: Context,
    private val prefsName: String = "KleverSmartPro"
) : NotebookEntriesRepository {

    private companion object {
        @Deprecated("Use the repository interface — this key is an implementation detail.")
        const val KEY_JSON = "notebook_entries_json"

        @Deprecated("Use the repository interface — this key is an implementation detail.")
        const val KEY_LEGACY = "saved_notebook_text"
    }

    /**
     * Lazy, so SharedPreferences is loaded on first access rather than at construction.
     */
    private val prefs by lazy {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    /**
     * Null when nothing has been saved under this key yet.
     */
    override fun readJson(): String? = prefs.getString(KEY_JSON, null)

    override fun writeJson(json: String) {
        prefs.edit().putString(KEY_JSON, json).apply()
    }

    override fun readLegacyText(): String? = prefs.getString(KEY_LEGACY, null)

    /**
     * Only the legacy key is removed; the JSON entry is left as is.
     */
    override fun clearLegacyText() {
        prefs.edit().remove(KEY_LEGACY).apply()
    }
}
