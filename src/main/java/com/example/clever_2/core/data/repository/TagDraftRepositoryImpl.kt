/*
 * Stores tag drafts as one flat JSON object in SharedPreferences, mapping each tag key to its
 * options string. The load, save and prune steps each run on Dispatchers.IO and rewrite that whole
 * entry. The stored JSON holds no device id, so whatever deviceId a read is given gets stamped
 * onto every entry it returns.
 */
package com.example.clever_2.core.data.repository

import android.content.Context

import com.example.clever_2.core.database.TagType
import com.example.clever_2.core.model.TagConfiguration
import com.example.clever_2.core.model.repository.TagDraftRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class TagDraftRepositoryImpl(
    private val context: Context,
    private val prefsName: String = "KleverSmartPro"
) : TagDraftRepository {

    private val prefs by lazy {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    private val draftKey = "draft_tags_json"

    override suspend fun getTagConfigurationsForDevice(deviceId: String): List<TagConfiguration> {
        return withContext(Dispatchers.IO) {
            val json = prefs.getString(draftKey, "{}") ?: "{}"
            // A malformed stored string makes JSONObject throw JSONException, which propagates to
            // the caller.
            val obj = JSONObject(json)

            // Each JSON key becomes a TEXT tag whose key and label are both that key. For example,
            // {"a":"x"} yields one tag with key "a" and options "x".
            obj.keys().asSequence().map { key ->
                val value = obj.getString(key)
                // draft shape is {key: options}
                TagConfiguration(
                    0L,
                    deviceId,
                    key,
                    key,
                    TagType.TEXT,
                    value,
                    false,
                    true,
                    0
                )
            }.toList()
        }
    }

    override suspend fun saveTagConfigurations(deviceId: String, tags: List<TagConfiguration>) {
        withContext(Dispatchers.IO) {
            val obj = JSONObject()
            tags.forEach {
                // Null options are saved as "". If two tags share a key, the later tag overwrites
                // the earlier one.
                obj.put(it.key, it.options ?: "")
            }
            // This replaces the whole draft object, so any key missing from tags is dropped.
            prefs.edit().putString(draftKey, obj.toString()).apply()
        }
    }

    override suspend fun pruneToActiveKeys(keys: Set<String>) {
        withContext(Dispatchers.IO) {
            val json = prefs.getString(draftKey, "{}") ?: "{}"
            val obj = JSONObject(json)
            val newObj = JSONObject()
            // Keep only stored entries whose key is still active
            keys.forEach { key ->
                if (obj.has(key)) {
                    // opt copies the stored value as it is, without converting it to a string.
                    // Passing an empty keys set leaves the stored draft as "{}".
                    newObj.put(key, obj.opt(key))
                }
            }
            prefs.edit().putString(draftKey, newObj.toString()).apply()
        }
    }
}
