package com.example.clever_2

import androidx.compose.runtime.MutableState
import com.example.clever_2.core.database.TagConfigurationEntity

/**
 * Captures the entity itself rather than its index, so the sheet edits this exact item.
 */
internal class TagSettingsEditClick(
    private val item: TagConfigurationEntity,
    private val editingConfig: MutableState<TagConfigurationEntity?>,
    private val showEditSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Select the item for editing and open the edit sheet
        editingConfig.value = item
        showEditSheet.value = true
    }
}
