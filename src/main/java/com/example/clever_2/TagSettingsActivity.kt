/*
 * Lets the user manage tag configurations stored in the app database. The activity gathers every
 * database write behind callbacks that run on the IO dispatcher. The composable screen holds only
 * transient UI state, such as which dialog, menu or sheet is open and which tag is being edited.
 * The screen never edits its list directly; it shows whatever the DAO stream last emitted. New and
 * edited tags go through EditTagModalSheet, which checks the input and turns the options text into
 * a JSON array before it calls back. Deleting a tag only marks it inactive, and a reset replaces
 * the table with a fixed default set.
 */
package com.example.clever_2

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import com.example.clever_2.core.database.AppDatabase
import com.example.clever_2.core.database.TagConfigurationEntity
import com.example.clever_2.core.database.TagType
import com.example.clever_2.ui.theme.CleverTheme
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import java.util.regex.Pattern
import androidx.compose.material3.Card
import androidx.compose.runtime.MutableState

/**
 * Hosts TagSettingsScreen and turns each of its callbacks into a DAO call launched in
 * lifecycleScope on Dispatchers.IO, so no database work runs on the main thread. Because the jobs
 * belong to lifecycleScope, they are cancelled when the activity is destroyed, for example after
 * onBack calls finish().
 */
class TagSettingsActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, so every callback below can use it; reading it
     * earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var db: AppDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        db = AppDatabase.getDatabase(this)

        setContent {
            CleverTheme {
                // Collects the DAO stream as Compose state. Until the first emission the list is
                // empty, so the screen briefly shows its "no tags" text. Every later emission
                // recomposes the screen, which is how saves, toggles and swaps become visible.
                val tags by db.tagConfigurationDao().getAllOrdered()
                    .collectAsState(initial = emptyList())

                TagSettingsScreen(
                    tags = tags,
                    onBack = { finish() },
                    onResetToDefaults = { resetToDefaults() },
                    onSaveTag = { existingTag, name, key, type, options ->
                        saveTagConfig(existingTag, name, key, type, options)
                    },
                    onDeleteTag = { tag ->
                        deleteTagConfig(tag)
                    },
                    onToggleQuick = { tag, isQuick ->
                        lifecycleScope.launch(Dispatchers.IO) {
                            // copy keeps id, key, sortOrder and the other fields from the row as
                            // it was last rendered, and changes only isQuick before the whole
                            // entity is written back.
                            db.tagConfigurationDao().update(tag.copy(isQuick = isQuick))
                        }
                    },
                    onToggleActive = { tag, isActive ->
                        lifecycleScope.launch(Dispatchers.IO) {
                            // Same pattern as the quick toggle: only isActive differs from the
                            // rendered entity that is passed to update.
                            db.tagConfigurationDao().update(tag.copy(isActive = isActive))
                        }
                    },
                    onSwapOrder = { item1, item2 ->
                        lifecycleScope.launch(Dispatchers.IO) {
                            // Both ids and both current sortOrder values come from the entities on
                            // screen, so the DAO receives the order as of the last emission rather
                            // than re-reading it.
                            db.tagConfigurationDao().swapSortOrders(
                                item1.id, item1.sortOrder,
                                item2.id, item2.sortOrder
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * A null existingConfig means create, and a non-null one means edit. The work runs on IO, and
     * the user sees the outcome through a Toast or Snackbar posted back on the main thread.
     */
    private fun saveTagConfig(
        existingConfig: TagConfigurationEntity?,
        name: String,
        key: String,
        type: TagType,
        options: String?
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            // Only new tags are checked for a duplicate key. The edit branch never changes the
            // key, so it cannot collide.
            if (existingConfig == null) {
                // Создание нового тега
                val exists = db.tagConfigurationDao().getByKey(key)
                if (exists != null) {
                    // Toast is shown from the main dispatcher, because this block otherwise runs
                    // on an IO thread.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@TagSettingsActivity,
                            "Тег с таким ключом уже существует",
                            Toast.LENGTH_SHORT).show()
                    }
                    // Leaves the coroutine early, so a duplicate key produces neither an insert
                    // nor the "saved" Snackbar.
                    return@launch
                }

                // A null maximum, which happens when the table has no rows, becomes 0, so the
                // first tag gets sortOrder 1. If the current maximum is 17, the new tag gets 18
                // and appears after it.
                val maxSortOrder = db.tagConfigurationDao().getMaxSortOrder() ?: 0
                // The entity is built without id, isActive or isQuick, so those fields take the
                // entity's defaults.
                db.tagConfigurationDao().insert(
                    TagConfigurationEntity(
                        name = name,
                        key = key,
                        type = type,
                        options = options,
                        sortOrder = maxSortOrder + 1
                    )
                )
            } else {
                // Обновление существующего
                db.tagConfigurationDao().update(
                    existingConfig.copy(
                        name = name,
                        type = type,
                        options = options
                    )
                )
            }

            // Reached after either branch completes. The Snackbar needs a view, so it is anchored
            // to the window's content view and is skipped if that view is not found.
            withContext(Dispatchers.Main) {
                window.decorView.findViewById<View>(android.R.id.content)?.let { view ->
                    Snackbar.make(view, "Тег '$name' сохранён", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Does not remove the row: it writes a copy with isActive = false, so the tag keeps its id,
     * key and sortOrder and can be reactivated through onToggleActive.
     */
    private fun deleteTagConfig(tag: TagConfigurationEntity) {
        lifecycleScope.launch(Dispatchers.IO) {
            // Вместо удаления - деактивация
            db.tagConfigurationDao().update(tag.copy(isActive = false))
        }
    }

    /**
     * Builds seventeen default tags with sortOrder 1 through 17 and hands the whole list to the
     * DAO's resetToDefaults in a single call. After that call returns, a Snackbar is shown on the
     * main thread.
     */
    private fun resetToDefaults() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Options for DROPDOWN and CHECKBOX tags are JSON string arrays, the same format that
            // EditTagModalSheet parses and produces. Only farmName, sampleType, lactationStage and
            // feedType set isQuick = true. The rest leave isQuick and isActive at the entity
            // defaults, and no id is given.
            val defaultTags = listOf(
                TagConfigurationEntity(name = "Хозяйство", key = "farmName", type = TagType.TEXT, isQuick = true, sortOrder = 1),
                TagConfigurationEntity(name = "ИНН хозяйства", key = "farmInn", type = TagType.TEXT, sortOrder = 2),
                TagConfigurationEntity(name = "Местоположение", key = "farmLocation", type = TagType.TEXT, sortOrder = 3),
                TagConfigurationEntity(name = "Размер стада", key = "herdSize", type = TagType.NUMBER, sortOrder = 4),
                TagConfigurationEntity(name = "Тип пробы", key = "sampleType", type = TagType.DROPDOWN, options = """["Сборное", "Индивидуальное"]""", isQuick = true, sortOrder = 5),
                TagConfigurationEntity(name = "ID коровы", key = "cowId", type = TagType.TEXT, sortOrder = 6),
                TagConfigurationEntity(name = "Надой (л)", key = "milkYield", type = TagType.NUMBER, sortOrder = 7),
                TagConfigurationEntity(name = "Время дойки", key = "milkingTime", type = TagType.TEXT, sortOrder = 8),
                TagConfigurationEntity(name = "Стадия лактации", key = "lactationStage", type = TagType.DROPDOWN, options = """["Ранняя", "Пик", "Поздняя"]""", isQuick = true, sortOrder = 9),
                TagConfigurationEntity(name = "Температура пробы", key = "sampleTemp", type = TagType.NUMBER, sortOrder = 10),
                TagConfigurationEntity(name = "Кислотность", key = "acidity", type = TagType.NUMBER, sortOrder = 11),
                TagConfigurationEntity(name = "Консервант", key = "preservative", type = TagType.TEXT, sortOrder = 12),
                TagConfigurationEntity(name = "Пробоподготовка", key = "samplePrep", type = TagType.CHECKBOX, options = """["Перемешивание", "Нагрев 40-45°C", "Дегазация"]""", sortOrder = 13),
                TagConfigurationEntity(name = "Заметки о здоровье", key = "healthNotes", type = TagType.TEXT, sortOrder = 14),
                TagConfigurationEntity(name = "Тип рациона", key = "feedType", type = TagType.DROPDOWN, options = """["Зимний", "Летний", "Пастбищный", "Стойловый"]""", isQuick = true, sortOrder = 15),
                TagConfigurationEntity(name = "Смена корма", key = "feedChange", type = TagType.DROPDOWN, options = """["Нет", "Да"]""", sortOrder = 16),
                TagConfigurationEntity(name = "Комментарий", key = "comment", type = TagType.TEXT, sortOrder = 17)
            )

            // The default list is passed as-is, and any merge or replace logic lies in the DAO.
            db.tagConfigurationDao().resetToDefaults(defaultTags)

            withContext(Dispatchers.Main) {
                window.decorView.findViewById<View>(android.R.id.content)?.let { view ->
                    Snackbar.make(view, "Настройки сброшены", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }
}

/**
 * Stateless with respect to data: every change is reported through a callback, and the tags list
 * is only read. All parameters have defaults, so the preview can call it with just a list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagSettingsScreen(
    tags: List<TagConfigurationEntity> = emptyList(),
    onBack: () -> Unit = {},
    onResetToDefaults: () -> Unit = {},
    onSaveTag: (
        editing: TagConfigurationEntity?,
        name: String,
        key: String,
        type: TagType,
        optionsJson: String?,
    ) -> Unit = { _, _, _, _, _ -> },
    onDeleteTag: (TagConfigurationEntity) -> Unit = {},
    onToggleActive: (TagConfigurationEntity, Boolean) -> Unit = { _, _ -> },
    onToggleQuick: (TagConfigurationEntity, Boolean) -> Unit = { _, _ -> },
    onSwapOrder: (TagConfigurationEntity, TagConfigurationEntity) -> Unit = { _, _ -> },
) {
    // Controls whether the overflow menu in the top bar is expanded.
    var showMenu by remember { mutableStateOf(false) }
    // Becomes true through the single overflow menu item and opens the reset confirmation dialog.
    var showConfirm by remember { mutableStateOf(false) }
    // Kept as a MutableState object, not only as a delegate, so that the same state can be handed
    // to TagRowContent together with showEditSheetState.
    val editingTagState = remember { mutableStateOf<TagConfigurationEntity?>(null) }
    var editingTag by editingTagState
    // Shared with TagRowContent in the same way, so a row and the FAB drive the same edit sheet.
    val showEditSheetState = remember { mutableStateOf(false) }
    var showEditSheet by showEditSheetState
    // Non-null while the delete confirmation is open. It is set only from the edit sheet's delete
    // button.
    var pendingDeleteTag by remember { mutableStateOf<TagConfigurationEntity?>(null) }

    // Confirming calls onResetToDefaults and then closes the dialog; dismissing only closes it.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    onResetToDefaults()
                    showConfirm = false
                }) {
                    Text(stringResource(R.string.action_activate))
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.menu_activate)) },
            text = { Text(stringResource(R.string.confirm_activate_tag_settings)) },
        )
    }

    // The tag captured here is the one passed to onDeleteTag, which in the activity marks it
    // inactive instead of removing it.
    pendingDeleteTag?.let { tag ->
        AlertDialog(
            onDismissRequest = { pendingDeleteTag = null },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteTag(tag)
                    pendingDeleteTag = null
                }) {
                    Text(stringResource(R.string.action_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteTag = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.action_delete)) },
            text = {
                Text("Вы действительно хотите сделать тег '${tag.name}' неактивным?")
            },
        )
    }

    // The sheet exists in composition only while showEditSheet is true. Its remembered fields are
    // therefore rebuilt from the current editingTag each time it opens.
    if (showEditSheet) {
        // onSave closes the sheet right after calling onSaveTag, before the IO work finishes. A
        // duplicate-key Toast can therefore appear after the sheet is gone.
        EditTagModalSheet(
            entity = editingTag,
            onDismiss = { showEditSheet = false },
            onSave = { name, key, type, optionsJson ->
                onSaveTag(editingTag, name, key, type, optionsJson)
                showEditSheet = false
            },
            onDelete = { tag ->
                pendingDeleteTag = tag
                showEditSheet = false
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.Default.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                        )
                    }
                },
                actions = {
                    Box {
                        // The Box wraps the button and the menu so that DropdownMenu is positioned
                        // relative to the button.
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "Меню")
                        }
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false },
                        ) {
                            // The menu's only item leads to the confirmation dialog, never
                            // straight to the reset.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.menu_activate)) },
                                onClick = {
                                    showMenu = false
                                    showConfirm = true
                                },
                            )
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = {
                editingTag = null
                showEditSheet = true
            }) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = stringResource(R.string.add_tag_fab_desc),
                )
            }
        },
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This also shows on first launch, before the DAO stream emits, because of the empty
            // initial value.
            if (tags.isEmpty()) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Нет настроенных тегов",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Keys use item.id, so each row stays attached to its tag when a swap reorders
                    // the list. Ids must be unique, because LazyColumn rejects duplicate keys.
                    itemsIndexed(
                        tags,
                        key = { _, item -> item.id },
                    ) { index, item ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            // Receives its index and the full list together with onSwapOrder, and
                            // receives the shared editing and sheet states instead of a callback.
                            TagRowContent(
                                item = item,
                                onToggleQuick = onToggleQuick,
                                onToggleActive = onToggleActive,
                                index = index,
                                onSwapOrder = onSwapOrder,
                                configs = tags,
                                editingConfig = editingTagState,
                                showEditSheet = showEditSheetState,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Holds the form as local state seeded from entity (null means a new tag), checks it on Save, and
 * reports the trimmed name, trimmed key, type and options JSON through onSave. It never closes
 * itself: the caller decides by reacting to onSave, onDismiss or onDelete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditTagModalSheet(
    entity: TagConfigurationEntity?,
    onDismiss: () -> Unit,
    onSave: (String, String, TagType, String?) -> Unit,
    onDelete: (TagConfigurationEntity) -> Unit,
) {
    // skipPartiallyExpanded opens the sheet at full height in one step, so the whole form is
    // visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val ctx = LocalContext.current

    // Each field is remembered once per time the sheet enters composition. A later change to
    // entity while the sheet stays open does not reset the form.
    var name by remember { mutableStateOf(entity?.name.orEmpty()) }
    var key by remember { mutableStateOf(entity?.key.orEmpty()) }
    var type by remember { mutableStateOf(entity?.type ?: TagType.TEXT) }
    // Turns a stored JSON array into comma-separated text for editing. For example,
    // ["Early","Peak"] becomes "Early, Peak". If options is null, the field starts empty, and
    // unparseable JSON is caught and also gives an empty string.
    var optionsText by remember {
        mutableStateOf(
            entity?.options?.let { json ->
                try {
                    val arr = JSONArray(json)
                    (0 until arr.length()).joinToString(", ") {
                        arr.getString(it)
                    }
                } catch (_: Exception) {
                    ""
                }
            } ?: "",
        )
    }
    // Controls only the type dropdown, which is separate from the sheet's own state.
    var typeMenuExpanded by remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding() // Отступ от навигационной панели
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .verticalScroll(rememberScrollState())
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (entity == null) {
                    "Новый тег"
                } else {
                    "Редактирование тега"
                },
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )

            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.field_tag_name)) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                singleLine = true,
            )

            // The key field is disabled when editing. This matches saveTagConfig, which keeps the
            // stored key on update, so a key is fixed once created.
            Spacer(Modifier.height(12.dp))

            // Ключ: только для новых тегов
            OutlinedTextField(
                value = key,
                onValueChange = { key = it },
                label = { Text(stringResource(R.string.field_tag_key)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = entity == null,
                shape = RoundedCornerShape(12.dp),
                singleLine = true,
            )

            Spacer(Modifier.height(12.dp))

            // Тип поля
            ExposedDropdownMenuBox(
                expanded = typeMenuExpanded,
                onExpandedChange = { typeMenuExpanded = !typeMenuExpanded },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The when has no else, so it covers every TagType constant. Adding a constant
                // fails to compile here and at the menu below until a label is added to both.
                OutlinedTextField(
                    value = when (type) {
                        TagType.TEXT -> "Текст"
                        TagType.NUMBER -> "Число"
                        TagType.DROPDOWN -> "Выпадающий список"
                        TagType.CHECKBOX -> "Чекбокс"
                    },
                    onValueChange = {},
                    readOnly = true,
                    label = { Text(stringResource(R.string.field_tag_type)) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = typeMenuExpanded) },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                )
                ExposedDropdownMenu(
                    expanded = typeMenuExpanded,
                    onDismissRequest = { typeMenuExpanded = false },
                ) {
                    // Lists every TagType in declaration order. Picking one sets the type and
                    // collapses the menu.
                    TagType.entries.forEach { t ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    when (t) {
                                        TagType.TEXT -> "Текст"
                                        TagType.NUMBER -> "Число"
                                        TagType.DROPDOWN -> "Выпадающий список"
                                        TagType.CHECKBOX -> "Чекбокс"
                                    },
                                )
                            },
                            onClick = {
                                type = t
                                typeMenuExpanded = false
                            },
                        )
                    }
                }
            }

            // The options field appears only for DROPDOWN and CHECKBOX. Text typed earlier stays
            // in state if the type is switched away and back, but it is not saved for other types.
            if (type == TagType.DROPDOWN || type == TagType.CHECKBOX) {
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = optionsText,
                    onValueChange = { optionsText = it },
                    label = { Text(stringResource(R.string.field_tag_options)) },
                    placeholder = { Text("Вариант 1, Вариант 2") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                )
            }

            Spacer(Modifier.height(24.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Delete is offered only for an existing tag, because a new tag has nothing to
                // deactivate.
                if (entity != null) {
                    TextButton(onClick = { onDelete(entity) }) {
                        Text(
                            stringResource(R.string.action_delete),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                } else {
                    // A 1 dp spacer fills the left slot, so SpaceBetween still pushes the Cancel
                    // and Save buttons to the right edge.
                    Spacer(Modifier.width(1.dp))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(R.string.action_cancel))
                    }
                    // Checks run in a fixed order: empty fields, then the key pattern, then the
                    // options. The first failure shows a Toast and returns before onSave.
                    Button(onClick = {
                        val n = name.trim()
                        val k = key.trim()
                        if (n.isEmpty() || k.isEmpty()) {
                            // Both values are trimmed first, so a name made only of spaces counts
                            // as empty.
                            Toast.makeText(ctx, "Заполните имя и ключ", Toast.LENGTH_SHORT).show()
                            return@Button
                        }

                        val keyPattern = "^[a-zA-Z_][a-zA-Z0-9_]*$"
                        if (!Pattern.matches(keyPattern, k)) {
                            Toast.makeText(
                                ctx,
                                "Ключ: латиница, цифры и «_», начинается с буквы",
                                Toast.LENGTH_SHORT,
                            ).show()
                            return@Button
                        }

                        val finalType = type
                        val optionsJson: String? =
                            if (finalType == TagType.DROPDOWN || finalType == TagType.CHECKBOX) {
                                // Splits on commas, trims each part and drops empty ones. For
                                // example, " A, ,B ," gives ["A","B"]. A comma therefore cannot
                                // appear inside an option.
                                val parts = optionsText.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                                // A DROPDOWN needs at least one option, but a CHECKBOX may have
                                // none.
                                if (parts.isEmpty() && finalType == TagType.DROPDOWN) {
                                    Toast.makeText(
                                        ctx,
                                        "Добавьте варианты для списка",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                    return@Button
                                }
                                if (parts.isEmpty()) {
                                    // A CHECKBOX with no options is saved with null options, not
                                    // an empty JSON array.
                                    null
                                } else {
                                    // Serialising the list as a JSON array gives the same format
                                    // that the form's initializer parses back. For example,
                                    // ["A","B"] becomes the string ["A","B"].
                                    JSONArray(parts).toString()
                                }
                            } else {
                                null
                            }
                        onSave(n, k, finalType, optionsJson)
                    }) {
                        Text(stringResource(R.string.action_save))
                    }
                }
            }
        }
    }
}

/**
 * The preview shows an active quick TEXT tag and an inactive CHECKBOX tag whose options are stored
 * as a JSON array.
 */
@Preview(showBackground = true)
@Composable
private fun TagSettingsScreenPreview() {
    // Sample rows use ids 1 and 2, which keeps the LazyColumn keys unique.
    CleverTheme(false) {
        // Only tags is supplied, so every callback keeps its no-op default and actions in the
        // preview change nothing.
        TagSettingsScreen(
            tags = listOf(
                TagConfigurationEntity(
                    id = 1,
                    key = "farmName",
                    name = "Хозяйство",
                    isActive = true,
                    isQuick = true,
                    sortOrder = 1,
                    type = TagType.TEXT,
                    options = null,
                ),
                TagConfigurationEntity(
                    id = 2,
                    key = "samplePrep",
                    name = "Пробоподготовка",
                    isActive = false,
                    isQuick = false,
                    sortOrder = 13,
                    type = TagType.CHECKBOX,
                    options = "[\"Перемешивание\",\"Дегазация\"]",
                ),
            ),
        )
    }
}
