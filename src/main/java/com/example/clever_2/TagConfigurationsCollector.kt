/*
 * On each emission of tag configurations, stores their keys as the active tag set, trims the draft
 * repository to those keys, and then reloads the draft tags from the JSON kept in settings.
 */
package com.example.clever_2

import com.example.clever_2.core.model.TagConfiguration

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

internal class TagConfigurationsCollector(
    private val activity: MainActivity
) : FlowCollector<List<TagConfiguration>> {
    override suspend fun emit(value: List<TagConfiguration>) {
        activity.activeTagKeys = value.map { it.key }.toSet()
        // This reads the key set assigned just above, so that assignment has to come first.
        activity.tagDraftRepository.pruneToActiveKeys(activity.activeTagKeys)
        // A missing stored value falls back to an empty object, and a parse failure is caught and
        // also gives an empty object, so a value is always assigned.
        activity.activeDraftTags = try {
            JSONObject(activity.mainViewModel.settingsRepository.getDraftTagsJson().getDataOrNull() ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
    }
}
