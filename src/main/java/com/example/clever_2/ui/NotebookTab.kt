package com.example.clever_2.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun NotebookTab(
    viewModel: NotebookViewModel,
    measurements: List<Measurement>,
    searchQuery: String,
    allTags: List<Tag> = emptyList(),
    onAnalyticsClick: () -> Unit = {}
) {
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var commentTarget by remember { mutableStateOf<Measurement?>(null) }
    var commentText by remember { mutableStateOf("") }
    var deleteTarget by remember { mutableStateOf<Measurement?>(null) }
    var tagsTarget by remember { mutableStateOf<Measurement?>(null) }
    // Keyed on the count only, so any add or delete scrolls to the newest record, even after
    // deleting one higher up. Edits that keep the count, such as a comment or tag change, do not
    // scroll. The scroll target is the last record, not the trailing spacer.
    LaunchedEffect(measurements.size) {
        if (measurements.isNotEmpty()) {
            listState.animateScrollToItem(measurements.lastIndex)
        }
    }

    // Редактирование комментария
    commentTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { commentTarget = null },
            title = { Text("💬 Комментарий к записи") },
            text = {
                OutlinedTextField(
                    value = commentText,
                    onValueChange = { commentText = it },
                    label = { Text("Комментарий") },
                    placeholder = { Text("Например: повторный замер после нагрева") },
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                Button(onClick = {
                    viewModel.updateComment(target, commentText)
                    commentTarget = null
                }) {
                    // This saves the text exactly as typed. An emptied field is passed as "", not
                    // null.
                    Text("Сохранить")
                }
            },
            dismissButton = {
                TextButton(onClick = { commentTarget = null }) {
                    Text("Отмена")
                }
            }
        )
    }

    // Подтверждение удаления
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Удалить запись из блокнота?") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { viewModel.delete(target) }
                    deleteTarget = null
                }) {
                    // The delete runs on this composable's coroutine scope and the target is
                    // cleared at once, so the dialog closes without waiting. If the tab leaves
                    // composition, an unfinished delete is cancelled with the scope.
                    Text("Удалить", color = Color.Red, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) {
                    Text("Отмена")
                }
            }
        )
    }

    // Теги записи
    tagsTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { tagsTarget = null },
            title = { Text("🏷️ Присвоенные теги") },
            text = {
                Column {
                    // This lists the tags of the record captured when the dialog opened. Each row
                    // removes a single tag through the view model and leaves the dialog open.
                    target.tags.forEach { tag ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = tag.name, modifier = Modifier.weight(1f))
                            TextButton(onClick = { viewModel.removeTag(target, tag) }) {
                                Text("Удалить", color = Color.Red)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    viewModel.editTags(target)
                    tagsTarget = null
                }) {
                    // This hands the same record to the view model for tag editing, then closes
                    // the dialog.
                    Text("Изменить")
                }
            },
            dismissButton = {
                TextButton(onClick = { tagsTarget = null }) {
                    Text("Закрыть")
                }
            }
        )
    }

    // The search-bar tags and the card tag chips both search with "#" plus the tag name. Keep the
    // query format the same in both places.
    Column(modifier = Modifier.fillMaxSize()) {
        // Поиск
        SearchBar(
            query = searchQuery,
            onQueryChange = { viewModel.search(it) },
            allTags = allTags,
            onTagClick = { tag -> viewModel.search("#${tag.name}") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
        )

        Button(
            onClick = onAnalyticsClick,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
        ) {
            Text("📊 АНАЛИТИКА", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }

        Button(
            onClick = { viewModel.fillDemoData() },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
        ) {
            // The added records change the count, which triggers the scroll to the newest entry.
            Text("📋 Заполнить демо-данными (для скриншотов)", fontWeight = FontWeight.Bold)
        }

        // The weight gives the list all the height left below the search bar and buttons, so the
        // list scrolls inside that space.
        Box(modifier = Modifier.weight(1f)) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                // The id key keeps each card's swipe state and remembered values tied to its
                // record when the list changes. Ids must be unique, because LazyColumn rejects
                // duplicate keys.
                items(measurements, key = { it.id }) { m ->
                    val dateFormat = java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.getDefault())
                    val dateStr = dateFormat.format(m.createdAt)
                    // Свайп только запрашивает подтверждение, запись остаётся на месте
                    val dismissState = rememberSwipeToDismissBoxState(
                        confirmValueChange = { newValue ->
                            if (newValue == SwipeToDismissBoxValue.EndToStart) {
                                // This returns false for every swipe value, so the card springs
                                // back and is never dismissed by the gesture. An end-to-start
                                // swipe only opens the delete confirmation, and start-to-end is
                                // turned off below.
                                deleteTarget = m
                            }
                            false
                        }
                    )
                    // Only end-to-start is enabled, matching the red background, which is aligned
                    // to the end.
                    SwipeToDismissBox(
                        state = dismissState,
                        enableDismissFromStartToEnd = false,
                        backgroundContent = {
                            Box(
                                modifier = Modifier.fillMaxSize()
                                    .padding(vertical = 4.dp).background(color = Color.Red, shape = RoundedCornerShape(12.dp))
                                    .padding(horizontal = 16.dp),
                                contentAlignment = Alignment.CenterEnd
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = "Удалить",
                                    tint = Color.White
                                )
                            }
                        }
                    ) {
                        Card(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp).fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                // Дата и время
                                Text(
                                    text = "📅 $dateStr",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Color.Gray
                                )

                                // Текст с тегами
                                TaggedText(
                                    text = m.text,
                                    modifier = Modifier.padding(vertical = 4.dp)
                                )

                                // Кнопки действий
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Кнопка шеринга
                                    IconButton(
                                        onClick = {
                                            val shareText = "${m.text}\n\n📅 ${dateFormat.format(m.createdAt)}"
                                            val intent = Intent(Intent.ACTION_SEND).apply {
                                                // Plain text with EXTRA_TEXT goes to any app that
                                                // accepts a text share. The chooser asks for the
                                                // target every time instead of using a remembered
                                                // default.
                                                type = "text/plain"
                                                putExtra(Intent.EXTRA_TEXT, shareText)
                                            }
                                            context.startActivity(Intent.createChooser(intent, "Поделиться записью"))
                                        },
                                        modifier = Modifier.size(32.dp)
                                    ) {
                                        Icon(
                                            Icons.Default.Share,
                                            contentDescription = "Поделиться",
                                            tint = MaterialTheme.colorScheme.primary
                                        )
                                    }

                                    TextButton(onClick = {
                                        commentText = m.comment ?: ""
                                        commentTarget = m
                                    }) {
                                        Text("💬", fontSize = 12.sp)
                                    }
                                    // The button is hidden when there are no tags, because the
                                    // dialog would have nothing to list.
                                    if (m.tags.isNotEmpty()) {
                                        TextButton(onClick = { tagsTarget = m }) {
                                            Text("🏷️ Все теги", fontSize = 12.sp)
                                        }
                                    }
                                    if (m.photoPath != null) {
                                        Text("📷", fontSize = 12.sp)
                                    }
                                    // This takes the free width so the unsynced badge sits at the
                                    // far right of the row.
                                    Spacer(Modifier.weight(1f))
                                    // The badge stays on each record until isSynced becomes true.
                                    if (!m.isSynced) {
                                        Surface(
                                            shape = RoundedCornerShape(8.dp),
                                            color = Color(0xFFFFF3CD)
                                        ) {
                                            Text(
                                                text = "⏳ Не отправлено",
                                                fontSize = 10.sp,
                                                color = Color(0xFF856404),
                                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                                            )
                                        }
                                    }
                                }

                                // Привязанные теги
                                if (m.tags.isNotEmpty()) {
                                    Spacer(Modifier.height(6.dp))
                                    Text("🏷️ Теги:", fontSize = 10.sp, color = Color.Gray)
                                    FlowRow(
                                        modifier = Modifier.padding(top = 2.dp),
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                        verticalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        // Tapping a chip runs the same "#name" search as the
                                        // search-bar tags. System tags are drawn in blue, user
                                        // tags in purple.
                                        m.tags.forEach { tag ->
                                            Surface(
                                                shape = RoundedCornerShape(6.dp),
                                                color = if (tag.isSystem) Color(0xFFE3F2FD) else Color(0xFFF3E5F5),
                                                onClick = { viewModel.search("#${tag.name}") }
                                            ) {
                                                Text(
                                                    text = tag.name,
                                                    fontSize = 10.sp,
                                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                                                    color = if (tag.isSystem) Color(0xFF1976D2) else Color(0xFF7B1FA2)
                                                )
                                            }
                                        }
                                    }
                                }

                                // Комментарий
                                if (m.comment != null) {
                                    // Only a null comment hides this line. An empty string still
                                    // shows the label with nothing after it.
                                    Text(
                                        text = "Комментарий: ${m.comment}",
                                        fontSize = 10.sp,
                                        color = Color.Gray,
                                        modifier = Modifier.padding(top = 2.dp)
                                    )
                                }
                            }
                        }
                    }
                }
                // This leaves 80 dp of empty space below the last card. It is a separate item, not
                // part of measurements, so the scroll to lastIndex lands on the last record.
                item { Spacer(Modifier.height(80.dp)) }
            }
        }
    }
}
