/*
 * Draws one saved measurement as a Material card whose press menu is built from the
 * DynamicMenuItem list the caller passes. Tags arrive as JSON and are turned into one display
 * string through UiHelpers before layout, and a card-local flag decides whether the ⋮ menu is
 * open. Each optional line (milk yield, comment, tags) appears only when it has content, and every
 * action is forwarded to a caller lambda.
 */
package com.example.clever_2.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.clever_2.UiHelpers
import org.json.JSONObject

/** Where a result card is shown; the notebook is the only list that shows them. */
enum class TabMode { NOTEBOOK }

/** One entry of a card's press menu. */
data class DynamicMenuItem(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
    val isDestructive: Boolean = false
)

/**
 * A saved measurement: device and time, its sample type, the two-column values, milk yield,
 * comment and tags. A tap and a long press go to the caller; the ⋮ button opens the press menu
 * and the pencil the comment editor. Deleting goes through the press menu, so no delete button shows.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ResultCard(
    deviceId: String,
    time: String,
    calibration: Int,
    values: String,
    sampleType: String,
    abbreviation: String,
    mode: TabMode,
    showDeleteButton: Boolean,
    showCount: Boolean,
    comment: String,
    tagsJson: String?,
    milkYield: Double?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    pressMenuItems: List<DynamicMenuItem>,
    onEdit: () -> Unit
) {
    /**
     * Kept per card across recompositions; set true by the ⋮ button and back to false on dismiss
     * or after an item is chosen.
     */
    var menuOpen by remember { mutableStateOf(false) }
    /**
     * A null tagsJson gives an empty string, and so does JSON that fails to parse or a helper that
     * throws, which hides the tags line rather than failing the card.
     */
    val tags = tagsJson?.let { json ->
        try { UiHelpers.formatDraftTags(UiHelpers.draftTagsMap(JSONObject(json)), Int.MAX_VALUE) } catch (_: Exception) { "" }
    }.orEmpty()
    /**
     * The whole card takes taps and long presses for the caller; the pencil and ⋮ buttons inside
     * have their own click handlers.
     */
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).combinedClickable(onClick = onClick, onLongClick = onLongClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // For deviceId 12, time 10:30, showCount true and calibration 3 this reads №12 •
                // 10:30 • ГРАД№3; calibration 0 or showCount false drops the last part. weight(1f)
                // gives the title the width the two buttons leave.
                Text(
                    "№$deviceId • $time" + if (showCount && calibration > 0) " • ГРАД№$calibration" else "",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "Комментарий") }
                // The Box anchors the dropdown to the ⋮ button.
                Box {
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, "Ещё") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Items appear in list order, and destructive ones use the error colour. A
                        // click closes the menu before running the item's action.
                        pressMenuItems.forEach { item ->
                            DropdownMenuItem(
                                text = {
                                    Text(item.label, color = if (item.isDestructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                                },
                                leadingIcon = { Icon(item.icon, null) },
                                onClick = { menuOpen = false; item.onClick() }
                            )
                        }
                    }
                }
            }
            Text(
                "$sampleType • $abbreviation",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.width(4.dp))
            // trimEnd drops trailing spaces and newlines so no blank line follows the values; the
            // monospace font keeps their columns aligned.
            Text(values.trimEnd(), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            // Shown only when milkYield is not null, using the Double's own text: 12.5 gives
            // Надой: 12.5 л and 12.0 gives 12.0.
            milkYield?.let { Text("Надой: $it л", style = MaterialTheme.typography.bodySmall) }
            if (comment.isNotEmpty()) Text("💬 $comment", style = MaterialTheme.typography.bodyMedium)
            if (tags.isNotEmpty()) {
                Text("🏷️ $tags", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
