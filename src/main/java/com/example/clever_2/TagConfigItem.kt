/*
 * Renders one entry of a lazy list of tag configurations as a card with a title, a type badge, an
 * active switch, an order field, a quick switch and an edit button. The class holds the lists and
 * callbacks, and `invoke` is called once per list position with an index into `items`. The
 * switches and the order field never change `cfg` themselves; they only forward requests to the
 * callbacks, so what is shown changes only when the caller supplies new lists and recomposes. The
 * edit button writes into two states owned by the caller, `editingConfig` and `showEditSheet`,
 * which are expected to drive an edit sheet.
 */
package com.example.clever_2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.clever_2.core.database.TagConfigurationEntity
import com.example.clever_2.core.database.TagType

/**
 * `items` is indexed for rendering, while `configs` is used to work out free order slots.
 */
class TagConfigItem(
    private val items: List<TagConfigurationEntity>,
    private val onToggleQuick: (TagConfigurationEntity, Boolean) -> Unit,
    private val onToggleActive: (TagConfigurationEntity, Boolean) -> Unit,
    private val onSwapOrder: (Int, Int) -> Unit,
    private val configs: List<TagConfigurationEntity>,
    private val editingConfig: MutableState<TagConfigurationEntity?>,
    private val showEditSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must be within `items`, so the lazy list's item count has to match `items.size`,
        // or this throws.
        val cfg = items[index]
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Removes one trailing parenthesised group and the whitespace around it, so
                    // "Fat (%)" becomes "Fat"; a group followed by other text, as in "A (x) B", is
                    // kept.
                    var title = cfg.name.replace(Regex("""\s*\([^)]*\)\s*$"""), "")
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Only numbers and lists get their own badge; every other type shows the text
                    // badge.
                    val typeLabel = when (cfg.type) {
                        TagType.NUMBER -> "123"; TagType.DROPDOWN -> "∑"; else -> "Abc"
                    }
                    Surface(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.padding(horizontal = 8.dp)
                    ) {
                        Text(
                            typeLabel,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // `checked` is read from `cfg`, so the switch only moves once the caller
                    // updates the entity.
                    Switch(
                        checked = cfg.isActive,
                        onCheckedChange = { onToggleActive(cfg, it) }
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                ) {
                    // Free slots are the values 0..N, where N is the number of active configs,
                    // minus the orders held by other active configs; the range has one more value
                    // than the count of taken orders, so at least one slot is always free.
                    // Example: active orders {0, 1, 3} and `cfg` active with order 3 gives taken
                    // {0, 1}, range 0..3 and available [2, 3]. An inactive `cfg` does not free its
                    // own order.
                    val existing = configs.filter { it.isActive }
                    val setOrders = existing.map { it.sortOrder }.toMutableSet()
                    if (cfg.isActive) setOrders.remove(cfg.sortOrder)
                    val available = (0..existing.size).filterNot { it in setOrders }.toMutableList()
                    // Because of this step, the error state below can only appear when the order
                    // is 10 or more and is not already a free slot.
                    if (cfg.sortOrder !in available && cfg.sortOrder < 10) available += cfg.sortOrder
                    // The field always shows `cfg.sortOrder`, not the typed text. Input that does not
                    // parse, including an empty field, is ignored. Otherwise the entry's current
                    // order and the typed order are passed to `onSwapOrder`, and nothing is sent
                    // when the two are equal.
                    OutlinedTextField(
                        value = cfg.sortOrder.toString(),
                        onValueChange = { str ->
                            val newOrder = str.toIntOrNull() ?: return@OutlinedTextField
                            val fromIdx = cfg.sortOrder
                            val toIdx = newOrder
                            if (fromIdx != toIdx) onSwapOrder(fromIdx, toIdx)
                        },
                        modifier = Modifier.width(72.dp),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        label = { Text(stringResource(R.string.tag_order_label)) },
                        isError = cfg.sortOrder !in available,
                        supportingText = {
                            if (cfg.sortOrder !in available) {
                                // The hint lists the free slots in ascending order, for example
                                // "2, 3".
                                Text(
                                    stringResource(R.string.tag_order_available_hint, available.sorted().joinToString(", ")),
                                    color = MaterialTheme.colorScheme.error
                                )
                            }
                        }
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(stringResource(R.string.show_in_measurement), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    Switch(
                        checked = cfg.isQuick,
                        onCheckedChange = { onToggleQuick(cfg, it) }
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The sheet gets a copy rather than the list's own instance. `editingConfig`
                    // is set before the sheet is made visible, so the sheet has an entry as soon
                    // as it opens.
                    IconButton(onClick = {
                        editingConfig.value = cfg.copy()
                        showEditSheet.value = true
                    }) {
                        Icon(painterResource(android.R.drawable.ic_menu_edit), null, tint = Color(0xFF0288D1))
                    }
                }
            }
        }
    }
}
