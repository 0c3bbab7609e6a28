/*
 * Binds one configuration item to a two-argument toggle callback and exposes it as a plain Boolean
 * function.
 */
package com.example.clever_2

import com.example.clever_2.core.database.TagConfigurationEntity

internal class TagSettingsActiveToggle(
    private val onToggleActive: (TagConfigurationEntity, Boolean) -> Unit,
    private val item: TagConfigurationEntity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onToggleActive(item, enabled)
    }
}
