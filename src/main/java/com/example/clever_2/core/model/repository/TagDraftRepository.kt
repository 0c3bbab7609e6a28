package com.example.clever_2.core.model.repository

import com.example.clever_2.core.model.TagConfiguration

interface TagDraftRepository {
    /**
     * These have the same signatures as NotebookRepository's tag methods, but work on drafts.
     */
    suspend fun getTagConfigurationsForDevice(deviceId: String): List<TagConfiguration>
    suspend fun saveTagConfigurations(deviceId: String, tags: List<TagConfiguration>)
    /** Оставляет только драфты, чьи ключи есть в [keys]. */
    suspend fun pruneToActiveKeys(keys: Set<String>)
}
