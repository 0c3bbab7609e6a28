/*
 * Binds one configuration item to onToggleQuick and forwards each Boolean change together with
 * that item.
 */
package com.example.clever_2

import com.example.clever_2.core.database.TagConfigurationEntity

internal class TagSettingsQuickToggle(
    private val onToggleQuick: (TagConfigurationEntity, Boolean) -> Unit,
    private val item: TagConfigurationEntity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onToggleQuick(item, enabled)
    }
}
