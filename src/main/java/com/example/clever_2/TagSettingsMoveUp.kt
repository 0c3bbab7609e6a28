/*
 * Binds an item and its list position, so that invoking it swaps the item with the previous entry.
 */
package com.example.clever_2

import com.example.clever_2.core.database.TagConfigurationEntity

internal class TagSettingsMoveUp(
    private val index: Int,
    private val onSwapOrder: (TagConfigurationEntity, TagConfigurationEntity) -> Unit,
    private val item: TagConfigurationEntity,
    private val configs: List<TagConfigurationEntity>,
) : () -> Unit {
    override fun invoke() {
        // Index 0 has no predecessor, so the first item requests no swap.
        if (index > 0) onSwapOrder(item, configs[index - 1])
    }
}
