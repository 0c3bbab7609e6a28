/*
 * Draws one row of a tag configuration list: the tag name and a type and key caption on the left,
 * then controls for the quick flag, the active flag, moving up or down, and editing. The row keeps
 * no state of its own. Every control either reports through the caller's callbacks or writes into
 * the two MutableState holders the caller owns. Reordering reads index and configs together, so
 * index must be item's position in configs for a swap to pick the right neighbour.
 */
package com.example.clever_2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.clever_2.core.database.TagConfigurationEntity
import com.example.clever_2.core.database.TagType

/**
 * As an extension on ColumnScope it can only be called inside a Column, where its Row becomes one
 * child.
 */
@Composable
internal fun ColumnScope.TagRowContent(
    item: TagConfigurationEntity,
    onToggleQuick: (TagConfigurationEntity, Boolean) -> Unit,
    onToggleActive: (TagConfigurationEntity, Boolean) -> Unit,
    index: Int,
    onSwapOrder: (TagConfigurationEntity, TagConfigurationEntity) -> Unit,
    configs: List<TagConfigurationEntity>,
    editingConfig: MutableState<TagConfigurationEntity?>,
    showEditSheet: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width the fixed-size controls leave.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(2.dp))
            // This when is an expression with no else, so a new TagType value will not compile
            // until it gets a label here.
            val typeLabel = when (item.type) {
                TagType.DROPDOWN -> "Список"
                TagType.TEXT -> "Текст"
                TagType.NUMBER -> "Число"
                TagType.CHECKBOX -> "Чекбокс"
            }
            Text(
                "Тип: $typeLabel • Ключ: ${item.key}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val checked = item.isQuick
            // The checkbox only reports the new value. It keeps showing item.isQuick until the
            // caller updates the entity and the row recomposes.
            Checkbox(
                checked,
                { newValue: Boolean ->
                    onToggleQuick(item, newValue)
                },
                modifier = Modifier.size(48.dp),
            )
            val isActive = item.isActive
            // Same as the checkbox: the switch reflects item.isActive and changes only through
            // onToggleActive.
            Switch(
                isActive,
                { newValue: Boolean ->
                    onToggleActive(item, newValue)
                },
            )
            IconButton(
                {
                    // This check repeats the enabled condition, so configs[-1] is never read; at
                    // index 0 a click does nothing.
                    if (index > 0) {
                        // At index 3, item is passed to onSwapOrder with configs[2]; the order of
                        // the two arguments is current row first, then neighbour.
                        val prev: TagConfigurationEntity = configs[index - 1]
                        onSwapOrder(item, prev)
                    }
                },
                modifier = Modifier.size(40.dp),
                enabled = index > 0,
            ) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
            }
            IconButton(
                {
                    // With 5 configs, index 4 gives 4 < 4, which is false, so the last row has no
                    // down move and configs[5] is never read.
                    if (index < configs.size - 1) {
                        val next: TagConfigurationEntity = configs[index + 1]
                        onSwapOrder(item, next)
                    }
                },
                modifier = Modifier.size(40.dp),
                enabled = index < configs.size - 1,
            ) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
            }
            IconButton(
                {
                    // editingConfig is set before showEditSheet, so the item is in place by the
                    // time the flag turns on.
                    editingConfig.value = item
                    showEditSheet.value = true
                },
                modifier = Modifier.size(40.dp),
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
        }
    }
}
