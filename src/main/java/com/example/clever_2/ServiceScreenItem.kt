/*
 * Renders one entry of a snapshot list as a card inside a lazy list. The object is built once with
 * the list and three shared MutableState holders, then invoked once per index. The entry at that
 * index and the holders are passed unchanged to ServiceMetaContent, so anything it writes into a
 * holder is seen by whoever created that holder.
 */
package com.example.clever_2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ServiceScreenItem(
    private val items: List<SnapshotManager.SnapshotMeta>,
    private val extractMetaTarget: MutableState<SnapshotManager.SnapshotMeta?>,
    private val sendMetaTarget: MutableState<SnapshotManager.SnapshotMeta?>,
    private val deleteMetaTarget: MutableState<SnapshotManager.SnapshotMeta?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or this lookup throws
        // IndexOutOfBoundsException.
        val meta = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            ServiceMetaContent(
                meta = meta,
                extractMetaTarget = extractMetaTarget,
                sendMetaTarget = sendMetaTarget,
                deleteMetaTarget = deleteMetaTarget
            )
        }
    }
}
