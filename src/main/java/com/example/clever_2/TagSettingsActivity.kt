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

class TagSettingsActivity : ComponentActivity() {

    private lateinit var db: AppDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // db must be set before setContent, because the screen's callbacks read it.
        db = AppDatabase.getDatabase(this)

        setContent {
            CleverTheme {
                // The list starts empty until the database's first emission arrives.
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
                            // The update writes a copy of the tag as the screen last received it.
                            db.tagConfigurationDao().update(tag.copy(isQuick = isQuick))
                        }
                    },
                    onToggleActive = { tag, isActive ->
                        lifecycleScope.launch(Dispatchers.IO) {
                            db.tagConfigurationDao().update(tag.copy(isActive = isActive))
                        }
                    },
                    onSwapOrder = { item1, item2 ->
                        lifecycleScope.launch(Dispatchers.IO) {
                            // Both ids are sent with the sortOrder values from the list the user
                            // saw. Whatever is in the database at that moment is not read again.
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

    private fun saveTagConfig(
        existingConfig: TagConfigurationEntity?,
        name: String,
        key: String,
        type: TagType,
        options: String?
    ) {
        // Database work runs off the main thread. It is cancelled if the activity's lifecycle
        // scope ends first.
        lifecycleScope.launch(Dispatchers.IO) {
            // A null existingConfig means create. Otherwise the existing row is updated, and its
            // key is never changed because copy does not touch it. Only new keys are checked for
            // duplicates.
            if (existingConfig == null) {
                // Создание нового тега
                val exists = db.tagConfigurationDao().getByKey(key)
                if (exists != null) {
                    // Toast must be shown on the main thread, so the code switches off the IO
                    // dispatcher first.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@TagSettingsActivity,
                            "Тег с таким ключом уже существует",
                            Toast.LENGTH_SHORT).show()
                    }
                    // A duplicate key ends the save here. Nothing is inserted and no "saved"
                    // snackbar is shown.
                    return@launch
                }

                // On an empty table getMaxSortOrder gives null, so the first tag gets sortOrder 1.
                // With a current maximum of 17 the new tag gets 18.
                val maxSortOrder = db.tagConfigurationDao().getMaxSortOrder() ?: 0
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

            // The confirmation is shown after both a create and an update.
            withContext(Dispatchers.Main) {
                // If the content view is not found, the confirmation is skipped rather than
                // failing.
                window.decorView.findViewById<View>(android.R.id.content)?.let { view ->
                    Snackbar.make(view, "Тег '$name' сохранён", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Deletion is a soft delete. The row and its key stay in the table with isActive set to false.
     */
    private fun deleteTagConfig(tag: TagConfigurationEntity) {
        lifecycleScope.launch(Dispatchers.IO) {
            // Вместо удаления - деактивация
            db.tagConfigurationDao().update(tag.copy(isActive = false))
        }
    }

    private fun resetToDefaults() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Default sortOrder values run 1 to 17 with no gaps. DROPDOWN and CHECKBOX tags carry
            // their choices as a JSON array string in options. TEXT and NUMBER tags leave options
            // null.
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

            db.tagConfigurationDao().resetToDefaults(defaultTags)

            withContext(Dispatchers.Main) {
                window.decorView.findViewById<View>(android.R.id.content)?.let { view ->
                    Snackbar.make(view, "Настройки сброшены", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }
}
