package com.example.clever_2.core.model.repository

/**
 * Доступ к персистентному хранилищу ответов от устройства.
 */
interface NotebookEntriesRepository {

    /** Текущее содержимое JSON-массивов. */
    fun readJson(): String?

    /**
     * These calls do not suspend, so the caller chooses the thread for storage access.
     */
    fun writeJson(json: String)

    /** Значение старого текстового формата для одноразовой миграции. */
    fun readLegacyText(): String?

    fun clearLegacyText()
}
