/*
 * Lets the user edit a sample's tag values, keyed by TagConfiguration.key, starting from a JSON
 * draft and handing back a new JSONObject through onSaved. EditTagsDialogContainer shows
 * EditTagsBottomSheet while a boolean state is true, passing it the current configs, draft and
 * callback. The sheet copies the draft into a string map once, renders one control per tag
 * according to its type, and writes every edit back into that map. On save it builds a fresh
 * JSONObject from the non-empty values, calls onSaved and then onDismiss. Multi-option checkbox
 * values travel as JSON array strings, read by the two parsing helpers at the end.
 */
package com.example.clever_2

import android.content.Context
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import com.example.clever_2.core.model.TagConfiguration
import org.json.JSONObject
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.clever_2.core.database.TagType

/**
 * Диалог редактирования тегов
 */
class EditTagsDialog(
    private val context: Context,
    private val tagConfigs: List<TagConfiguration>,
    private val currentDraft: JSONObject,
    private val onSaved: (JSONObject) -> Unit
) {
    /**
     * Builds and shows a plain AppCompat alert with a fixed message; the positive button has a
     * null listener, so pressing it only closes the dialog.
     */
    fun show() {
        // Пока просто показываем сообщение
        val dialog = AppCompatAlertDialog.Builder(context)
            .setTitle("Метаданные пробы")
            .setMessage("Пожалуйста, используйте кнопку ТЕГИ на главном экране")
            .setPositiveButton("ОК", null)
            .create()
        
        dialog.show()
    }
}

/**
 * The sheet is composed only while showState is true, so hiding it discards the sheet's remembered
 * map, and reopening seeds it again from draftState.
 */
@Composable
fun EditTagsDialogContainer(
    showState: State<Boolean>,
    configsState: State<List<TagConfiguration>>,
    draftState: State<org.json.JSONObject>,
    onSavedState: State<(org.json.JSONObject) -> Unit>,
    onDismiss: () -> Unit
) {
    if (showState.value) {
        EditTagsBottomSheet(
            tagConfigs = configsState.value,
            currentDraft = draftState.value,
            onSaved = onSavedState.value,
            onDismiss = onDismiss
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditTagsBottomSheet(
    tagConfigs: List<TagConfiguration>,
    currentDraft: org.json.JSONObject,
    onSaved: (org.json.JSONObject) -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded = true makes the sheet open fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Drives the cancel confirmation dialog below; it is set only by the Cancel button.
    var showDialog by remember { mutableStateOf(false) }

    // Values are kept as strings, keyed by tag key.
    val draftValues = remember {
        // remember has no keys, so the map is seeded only on first composition; later changes to
        // tagConfigs or currentDraft are not picked up while the sheet stays shown. optString
        // gives "" for absent keys, so every configured key gets an entry: draft {"site":"A"} with
        // configs site and depth yields site="A", depth="".
        mutableStateMapOf<String, String>().apply {
            // pre-populate with current draft values
            tagConfigs.forEach { cfg ->
                this[cfg.key] = currentDraft.optString(cfg.key)
            }
        }
    }

    // Confirming drops the edits and closes; the caller's tags stay as they were.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Отмена редактирования?") },
            text = { Text("Вы уверены? Все несохранённые изменения будут потеряны.") },
            confirmButton = {
                TextButton(onClick = { 
                    showDialog = false
                    onDismiss() 
                }) { Text("Выйти") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Остаться") }
            }
        )
    }

    // Swiping the sheet away or tapping outside it calls onDismiss directly, with no confirmation
    // and no save.
    ModalBottomSheet(
        onDismissRequest = { 
            onDismiss() 
        },
        sheetState = sheetState,
    ) {
        // The column scrolls so a long tag list fits, and navigationBarsPadding keeps the action
        // buttons clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .verticalScroll(rememberScrollState())
                .imePadding()
        ) {
            Text(
                text = "Метаданные пробы (Теги)",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(16.dp))

            // With no configs only the hint and the buttons appear; saving then passes an empty
            // JSONObject.
            if (tagConfigs.isEmpty()) {
                Text(
                    text = "Нет настроенных тегов. Настройте их в настройках приложения.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 16.dp)
                )
            } else {
                // current is read from the state map on each recomposition, so a write to
                // draftValues redraws the matching control.
                tagConfigs.forEach { tag ->
                    var current = draftValues[tag.key] ?: ""

                    Text(
                        text = tag.name,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))

                    when (tag.type) {
                        // NUMBER differs from TEXT only in the keyboard type; the typed text is
                        // stored as a string without being parsed.
                        TagType.TEXT, TagType.NUMBER -> {
                            OutlinedTextField(
                                value = current,
                                onValueChange = { draftValues[tag.key] = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(tag.name) },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = if (tag.type == TagType.NUMBER) KeyboardType.Number else KeyboardType.Text
                                )
                            )
                        }

                        TagType.DROPDOWN -> {
                            // This remember sits inside forEach, so its state is tied to the tag's
                            // position in tagConfigs.
                            var expanded by remember { mutableStateOf(false) }
                            // Prepends the placeholder entry unless the options already contain
                            // it: options ["A","B"] become [placeholder, "A", "B"].
                            val options = parseOptions(tag.options).let {
                                // Add the "not selected" option only if it's not there yet
                                if (it.contains("— Не выбрано —")) it else listOf("— Не выбрано —") + it
                            }
                            
                            ExposedDropdownMenuBox(
                                expanded = expanded,
                                onExpandedChange = { expanded = !expanded },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The field is read-only and shows the placeholder text when the
                                // stored value is empty; menuAnchor positions the menu under it.
                                OutlinedTextField(
                                    value = if (current.isEmpty()) "— Не выбрано —" else current,
                                    onValueChange = {},
                                    readOnly = true,
                                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                                    shape = RoundedCornerShape(12.dp)
                                )
                                ExposedDropdownMenu(
                                    expanded = expanded,
                                    onDismissRequest = { expanded = false }
                                ) {
                                    // Picking the placeholder stores "", which the save step then
                                    // leaves out of the result.
                                    options.forEach { selectionStr ->
                                        DropdownMenuItem(
                                            text = { Text(selectionStr) },
                                            onClick = {
                                                draftValues[tag.key] = if (selectionStr == "— Не выбрано —") "" else selectionStr
                                                expanded = false
                                            }
                                        )
                                    }
                                }
                            }
                        }

                        // With no parseable options the tag is one boolean stored as
                        // "true"/"false"; otherwise it is a set of choices stored as a JSON array
                        // string.
                        TagType.CHECKBOX -> {
                            val opts = parseOptions(tag.options)
                            if (opts.isEmpty()) {
                                // Single checkbox
                                Row(
                                    modifier = Modifier.fillMaxWidth().clickable { draftValues[tag.key] = if (current == "true") "false" else "true" }.padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    Checkbox(
                                        checked = current == "true",
                                        onCheckedChange = { draftValues[tag.key] = it.toString() }
                                    )
                                    Text(
                                        text = tag.name,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            } else {
                                // Multiple selection checkboxes stored as JSON string array
                                val selectedVals = parseArray(current)
                                Column {
                                    opts.forEach { opt ->
                                        val isSelected = selectedVals.contains(opt)
                                        Row(
                                            modifier = Modifier.fillMaxWidth().clickable {
                                                // The new list keeps tap order: with ["A"] selected,
                                                // tapping B stores ["A","B"]; deselecting both
                                                // leaves an empty list, which is stored as "" rather
                                                // than "[]".
                                                val newSet = if (isSelected) selectedVals - opt else selectedVals + opt
                                                draftValues[tag.key] = if (newSet.isEmpty()) "" else org.json.JSONArray(newSet).toString()
                                            }.padding(vertical = 2.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Start
                                        ) {
                                            // Repeats the row's computation so that the box and
                                            // the row give the same result.
                                            Checkbox(
                                                checked = isSelected,
                                                onCheckedChange = { checked ->
                                                    val newSet = if (checked) selectedVals + opt else selectedVals - opt
                                                    draftValues[tag.key] = if (newSet.isEmpty()) "" else org.json.JSONArray(newSet).toString()
                                                }
                                            )
                                            Text(
                                                text = opt,
                                                style = MaterialTheme.typography.bodyMedium
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Actions: Save & Cancel
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Cancel goes through the confirmation dialog instead of closing at once.
                TextButton(onClick = { showDialog = true }) { Text("Отмена") }
                
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This button closes immediately, with neither confirmation nor save.
                    TextButton(onClick = { onDismiss() }) { Text("Выйти") }
                    // The result holds only keys present in tagConfigs, so draft keys without a
                    // config are not carried over. Every value is put as a trimmed string,
                    // including NUMBER tags. onSaved runs before onDismiss.
                    Button(onClick = {
                        val result = org.json.JSONObject()
                        tagConfigs.forEach { cfg ->
                            val valStr = (draftValues[cfg.key] ?: "").trim()
                            // Empty values and the string "false" are omitted, so an unchecked
                            // single checkbox is saved as an absent key rather than false.
                            if (valStr.isNotEmpty() && valStr != "false") {
                                result.put(cfg.key, valStr)
                            }
                        }
                        onSaved(result)
                        onDismiss()
                    }) {
                        Text("Готово")
                    }
                }
            }
        }
    }
}

/**
 * Null or blank input gives an empty list, and any parse failure also returns an empty list rather
 * than a partial one.
 */
private fun parseOptions(optionsStr: String?): List<String> {
    if (optionsStr.isNullOrBlank()) return emptyList()
    return try {
        val arr = org.json.JSONArray(optionsStr)
        (0 until arr.length()).map { i -> arr.getString(i) }
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Blank or null input is replaced by "[]" before parsing, and invalid JSON is caught and returns
 * an empty list.
 */
private fun parseArray(jsonStr: String?): List<String> {
    return try {
        val arr = org.json.JSONArray(jsonStr.let { if(it.isNullOrBlank()) "[]" else it })
        (0 until arr.length()).map { i -> arr.getString(i) }
    } catch (e: Exception) {
        emptyList()
    }
}
