package com.example.clever_2.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.clever_2.core.model.NotebookEntry

/**
 * Функция для отображения элементов списка записей
 */

@Composable
fun NotebookEntryItem(
    items: List<NotebookEntry>,
    entryToDeleteState: MutableState<NotebookEntry?>,
    onCopyEntry: (NotebookEntry) -> Unit,
    onShareEntry: (NotebookEntry) -> Unit,
    commentDialogEntryState: MutableState<NotebookEntry?>,
    tagsDialogEntryState: MutableState<NotebookEntry?>
) {

    LazyColumn {

        // Keys are entry ids, so ids must be unique within items; LazyColumn throws on a duplicate
        // key.
        itemsIndexed(
            items = items,
            key = { index, item -> item.id }
            // Можно добавить для лучшего отображения элементов списка 'contentType'
        )  { index, entry ->
            // Свайп только запрашивает удаление, сама запись не смахивается
            val dismissState = rememberSwipeToDismissBoxState(
                confirmValueChange = remember(entry) {
                    { value: SwipeToDismissBoxValue ->
                        if (value == SwipeToDismissBoxValue.EndToStart) {
                            // Only an end-to-start swipe marks the entry, the only direction
                            // enabled below.
                            entryToDeleteState.value = entry
                        }
                        // Returning false rejects the change, so the card springs back and stays
                        // listed until entryToDeleteState is handled.
                        false
                    }
                },
                positionalThreshold = remember { { distance: Float -> distance * 0.5f } }
            )

            // The threshold is half the row width: a 360 px row needs about 180 px of swipe to
            // request deletion.
            SwipeToDismissBox(
                state = dismissState,
                backgroundContent = { },
                modifier = Modifier,
                enableDismissFromStartToEnd = false,
                enableDismissFromEndToStart = true
            )

            {
                // Rebuilt only when the entry or callback changes; a tap copies the entry.
                val onClick = remember(onCopyEntry, entry) { { onCopyEntry(entry) } }

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clickable(onClick = onClick),
                    colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(2.dp),
                    content = {
                        EntryCardBody(
                            entry = entry,
                            onShareEntry = onShareEntry,
                            commentDialogEntryState = commentDialogEntryState,
                            tagsDialogEntryState = tagsDialogEntryState
                        )
                    }
                )
            }
        }
    }
}  // NotebookEntryItem
