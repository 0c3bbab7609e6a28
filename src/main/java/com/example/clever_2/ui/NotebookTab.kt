/*
 * Renders the notebook tab as a list of saved measurements shown as result cards, with three
 * dialogs: edit comment, confirm deletion and view tags. NotebookTab reads uiState.notebookEntries
 * and never changes entries itself; every user action goes out through a callback. Three nullable
 * remembered entries act as dialog switches. A card's press menu or edit action sets one of them,
 * and the matching dialog clears it again on confirm or dismiss. parseAllTags turns an entry's
 * typed fields and its tagsJson into label/value pairs for the tags dialog, taking labels from
 * DRAFT_TAG_LABELS.
 */
package com.example.clever_2.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.clever_2.core.model.NotebookEntry
import com.example.clever_2.ui.theme.BrandBlue
import org.json.JSONObject

/**
 * Maps tagsJson keys to the Russian labels shown in the tags dialog. parseAllTags looks a key up
 * here and falls back to the raw key when it is missing, so a new tag key shows up without a label
 * until it is added to this map.
 */
private val DRAFT_TAG_LABELS = mapOf(
    "farmName" to "Хозяйство",
    "farmInn" to "ИНН",
    "farmLocation" to "Место",
    "herdSize" to "Стадо",
    "sampleType" to "Тип пробы",
    "sampleNumber" to "№ пробы",
    "cowId" to "ID коровы",
    "milkingTime" to "Дойка",
    "lactationStage" to "Лактация",
    "sampleTemp" to "Т пробы",
    "acidity" to "Кислотность",
    "preservative" to "Консервант",
    "samplePrep" to "Пробоподготовка",
    "healthNotes" to "Здоровье",
    "feedType" to "Рацион",
    "feedChange" to "Смена корма",
    "milkYield" to "Надой (л)",
    "comment" to "Комментарий"
)

/**
 * Stateless with respect to data: the list comes only from uiState, and all callbacks default to
 * no-ops. A long press shares the entry through onShare. The comment dialog is opened by the
 * card's own onEdit and saved through onSaveComment.
 */
@Composable
fun NotebookTab(
        uiState: MainUiState,
        modifier: Modifier = Modifier,
        onSaveToNotebook: () -> Unit = {},
        onDelete: (NotebookEntry) -> Unit = {},
        onCopy: (NotebookEntry) -> Unit = {},
        onShare: (NotebookEntry) -> Unit = {},
        onSaveTags: (NotebookEntry, String?) -> Unit = { _, _ -> },
        onEditTags: (NotebookEntry) -> Unit = {},
        onSaveComment: (NotebookEntry, String) -> Unit = { _, _ -> },
        onCreateFirst: () -> Unit = {}
) {
    // Set by the "Подробнее" press-menu item. While non-null, the tags dialog for that entry is
    // shown.
    var tagsEntry by remember { mutableStateOf<NotebookEntry?>(null) }
    // Set by the "Удалить" press-menu item, so a delete always goes through a confirmation dialog
    // first.
    var deleteEntry by remember { mutableStateOf<NotebookEntry?>(null) }
    // Диалог редактирования комментария заметки.
    var editEntry by remember { mutableStateOf<NotebookEntry?>(null) }

    // The text state is remembered inside this block, so it exists only while the dialog is
    // composed. Because editEntry is reset to null on every close, each opening starts again from
    // the entry's stored comment.
    editEntry?.let { e ->
        var text by remember { mutableStateOf(e.comment) }
        // Saving passes the trimmed text, so a comment made only of spaces reaches onSaveComment
        // as an empty string. Dismissing discards the edit without calling anything.
        AlertDialog(
            onDismissRequest = { editEntry = null },
            confirmButton = {
                Button(
                    onClick = {
                        onSaveComment(e, text.trim())
                        editEntry = null
                    }
                ) {
                    Text("Сохранить")
                }
            },
            dismissButton = {
                TextButton(onClick = { editEntry = null }) {
                    Text("Отмена")
                }
            },
            title = { Text("Комментарий к замеру") },
            text = {
                Column {
                    // Identifies which measurement is being commented on by device number and
                    // time, because several entries can look alike.
                    Text(
                            "Замер №${e.deviceId} (${e.time})",
                            style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                            value = text,
                            onValueChange = { text = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Комментарий") },
                            placeholder = { Text("Введите комментарий") }
                    )
                }
            }
        )
    }

    // Confirm calls onDelete with the captured entry and then closes the dialog. Dismissing or
    // cancelling only clears deleteEntry, so nothing is deleted.
    deleteEntry?.let { e ->
        AlertDialog(
            onDismissRequest = { deleteEntry = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDelete(e)
                        deleteEntry = null
                    }
                ) {
                    Text("Удалить", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { deleteEntry = null }) { Text("Отмена") } },
            title = { Text("Удалить запись?") },
            text = {
                val msg = "Вы действительно хотите удалить запись от " +
                        "${e.time} (Прибор №${e.deviceId})?"
                Text(msg)
            }
        )
    }

    // Диалог просмотра тегов замера.
    tagsEntry?.let { e ->
        val tags = parseAllTags(e)
        // tags is recomputed from the entry on each recomposition of this block, so the dialog
        // always reflects the entry it was opened for.
        AlertDialog(
            onDismissRequest = { tagsEntry = null },
            confirmButton = {
                Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Кнопка удаления тегов — только если теги есть
                    if (tags.isNotEmpty()) {
                        // Passing null asks the caller to clear the entry's tags. tags also holds
                        // the typed fields (farm, cow, sample type, yield), so this button can
                        // appear even when tagsJson itself is empty.
                        TextButton(
                            onClick = {
                                onSaveTags(e, null)
                                tagsEntry = null
                            }
                        ) {
                            Text(
                                "Удалить теги",
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    // The dialog is closed before onEditTags runs, so the tag editor the caller
                    // opens is not shown under this dialog.
                    Button(
                        onClick = {
                            tagsEntry = null
                            onEditTags(e)
                        }
                    ) {
                        Text("Изменить теги")
                    }
                }
            },
            dismissButton = { TextButton(onClick = { tagsEntry = null }) { Text("Закрыть") } },
            title = { Text("Теги замера") },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                            "Замер №${e.deviceId} (${e.time})",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Reached only when the entry has no non-empty typed fields and no tagsJson
                    // value that passes the filter in parseAllTags.
                    if (tags.isEmpty()) {
                        Text("К этому замеру нет дополнительных тегов.")
                    } else {
                        // Список пар "название + значение"
                        for ((label, value) in tags) {
                            // One row per pair: the label is on the left and the value is pushed
                            // to the right edge by SpaceBetween. Top alignment keeps a long
                            // wrapped value level with its label.
                            Row(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                        "$label:",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                        value,
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        )
    }

    // The outer padding belongs to the caller's modifier. Inner layouts start from a fresh
    // Modifier, so caller settings apply only once.
    Column(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.End
        ) {
            // Full-width action that hands control to onSaveToNotebook. It is shown whether or not the
            // list is empty.
            Button(
                    onClick = onSaveToNotebook,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandBlue)
            ) { Text("В БЛОКНОТ") }
        }
        // In the empty state a centred hint and a second button that calls onCreateFirst replace
        // the list.
        if (uiState.notebookEntries.isEmpty()) {
            Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
            ) {
                Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The hint points the user to the same-named button on the feed screen, where
                    // measurements are added to the notebook.
                    val empty = "Блокнот пуст.\nИспользуйте кнопку 'В БЛОКНОТ' в Ленте, чтобы " +
                            "сохранить важные измерения."
                    Text(
                            empty,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyLarge
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    Button(
                            onClick = onCreateFirst,
                            modifier = Modifier.height(44.dp),
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = BrandBlue)
                    ) { Text("СОЗДАТЬ", fontSize = 13.sp) }
                }
            }
        } else {
            // Each item's key joins the entry id with its position, so keys stay unique even if
            // one id appears twice in the list.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                itemsIndexed(
                        items = uiState.notebookEntries,
                        // Включаем индекс, чтобы при добавлении дубликатов не падало
                        key = { index, entry -> "${entry.id}_$index" }
                ) { _, entry ->
                    val streak =
                            entry.farmName?.let { farm ->
                                val count =
                                        uiState.notebookEntries
                                                .filter { it.farmName == farm }
                                                .distinctBy {
                                                    // Counts distinct days rather than entries: the part
                                                    // before "T", capped at 10 characters, is the day
                                                    // key. Example: a farm with two entries on one day
                                                    // and one entry on another gives a count of 2. With
                                                    // sampleType "NEW CHAIN", the streak becomes " (2)".
                                                    it.time.substringBefore("T").take(10)
                                                }
                                                .count()
                                // The streak is non-empty only for "NEW CHAIN" entries whose farm
                                // has entries on more than one day. Entries with a null farmName
                                // fall through to the elvis and get "".
                                if (entry.sampleType == "NEW CHAIN" && count > 1)
                                        " ($count)"
                                else ""
                            }
                                    ?: ""

                    // A non-empty streak marks the entry as a re-examination. Otherwise the raw
                    // sampleType code is mapped to a short label, and any unknown or null code
                    // shows "ТЕСТ".
                    val displayType =
                            if (streak.isNotEmpty()) {
                                // An entry keeps no date of the examination it repeats, so only
                                // the bare "ПЕРЕИССЛЕДОВАНИЕ" is shown and the streak count is
                                // dropped.
                                val dateDigits: String? = null
                                if (dateDigits != null)
                                        "ПЕРЕИССЛЕДОВАНИЕ ОТ $dateDigits $streak"
                                else "ПЕРЕИССЛЕДОВАНИЕ"
                            } else {
                                when (entry.sampleType) {
                                    "NORMAL" -> "КО"
                                    "BULK" -> "ОМ"
                                    "NEW CHAIN" -> "СТАДО"
                                    else -> "ТЕСТ"
                                }
                            }

                    // Used only when the entry has no abbreviation of its own. It follows the same
                    // streak test as displayType, so re-examinations and ordinary entries get
                    // different defaults.
                    val baseAbbr = if (streak.isNotEmpty()) "Репид В2" else "КО 800"

                    // Notebook mode with no inline delete button: deletion is reachable only
                    // through the press menu and its confirmation dialog. A tap goes to onCopy,
                    // a long press to onShare, and the card's edit action opens the local comment
                    // dialog.
                    ResultCard(
                            deviceId = entry.deviceId,
                            time = entry.time,
                            calibration = entry.cal,
                            values = entry.rawData,
                            sampleType = displayType,
                            abbreviation = baseAbbr,
                            mode = TabMode.NOTEBOOK,
                            showDeleteButton = false,
                            showCount = true,
                            comment = entry.comment,
                            tagsJson = entry.tagsJson,
                            milkYield = entry.milkYield,
                            onClick = { onCopy(entry) },
                            onLongClick = { onShare(entry) },
                            pressMenuItems =
                                    listOf(
                                            com.example.clever_2.ui.DynamicMenuItem(
                                                    label = "Подробнее",
                                                    icon =
                                                            androidx.compose.material.icons
                                                                    .Icons.Default.Info,
                                                    onClick = {
                                                        tagsEntry =
                                                                entry // открываем диалог просмотра тегов
                                                    }
                                            ),
                                            com.example.clever_2.ui.DynamicMenuItem(
                                                    label = "Удалить",
                                                    icon =
                                                            androidx.compose.material.icons
                                                                    .Icons.Default.Delete,
                                                    onClick = { deleteEntry = entry },
                                                    isDestructive = true
                                            )
                                    ),
                            onEdit = { editEntry = entry }
                    )
                }
                // A trailing gap after the last card. It is a separate item, so it does not affect
                // the entry keys.
                item { Spacer(modifier = Modifier.height(4.dp)) }
            }
        }
    }
}

// Плоский список пар "название тега → значение" по всем заполненным тегам
// замера — для попапа Блокнота. Подписи — из DRAFT_TAG_LABELS, для
// неизвестных ключей используется сам ключ.
private fun parseAllTags(entry: NotebookEntry): List<Pair<String, String>> {
    // Typed fields come first in a fixed order, followed by the remaining JSON keys in the order
    // keys() returns them.
    val result = mutableListOf<Pair<String, String>>()
    // Типизированные поля из NotebookEntry.
    entry.farmName?.takeIf { it.isNotEmpty() }?.let { result.add("Хозяйство" to it) }
    entry.cowId?.takeIf { it.isNotEmpty() }?.let { result.add("ID коровы" to it) }
    entry.sampleType?.takeIf { it.isNotEmpty() }?.let { result.add("Тип пробы" to it) }
    // The yield is shown with a litre suffix. The "milkYield" key in tagsJson is always skipped
    // below, so a yield present only in the JSON is never displayed.
    entry.milkYield?.let { result.add("Надой" to "$it л") }
    val tagsJson = entry.tagsJson
    // Null or empty tagsJson skips JSON parsing entirely, leaving only the typed fields.
    if (!tagsJson.isNullOrEmpty()) {
        try {
            // If the string is not a valid JSON object, the constructor throws and the catch below
            // returns just the typed fields collected so far.
            val json = JSONObject(tagsJson)
            val keysIterator = json.keys()
            while (keysIterator.hasNext()) {
                val key = keysIterator.next()
                if (key == "milkYield") continue
                // Поля, уже добавленные выше из типизированных полей, не дублируем.
                if (key == "farmName" || key == "cowId" || key == "sampleType") continue
                // optString gives the text form of any value. Empty strings, false flags and empty
                // arrays are dropped, while "true" and non-empty arrays are shown as their raw
                // JSON text.
                val raw = json.optString(key)
                if (raw.isNotEmpty() && raw != "false" && raw != "[]") {
                    result.add((DRAFT_TAG_LABELS[key] ?: key) to raw)
                }
            }
        } catch (e: Exception) {
            // игнорируем ошибку парсинга
        }
    }
    // An empty list means nothing to show; the tags dialog then prints its no-tags message and
    // hides the delete button.
    return result
}
