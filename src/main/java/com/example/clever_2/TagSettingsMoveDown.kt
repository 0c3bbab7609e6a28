/*
 * Binds an item and its list position, so that invoking it swaps the item with the next entry.
 */
package com.example.clever_2

import com.example.clever_2.core.database.TagConfigurationEntity

internal class TagSettingsMoveDown(
    private val index: Int,
    private val configs: List<TagConfigurationEntity>,
    private val onSwapOrder: (TagConfigurationEntity, TagConfigurationEntity) -> Unit,
    private val item: TagConfigurationEntity,
) : () -> Unit {
    override fun invoke() {
        // The last index is skipped: with size 3, index 2 fails 2 < 2, so no swap is requested.
        if (index < configs.size - 1) onSwapOrder(item, configs[index + 1])
    }
}
