package com.example.clever_2

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.example.clever_2.core.model.TagConfiguration
import org.json.JSONObject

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
     * Shows a modal notice with a single OK button. Dismissing it closes the dialog and reports
     * nothing back through onSaved.
     */
    fun show() {
        // Пока просто показываем сообщение
        val dialog = AlertDialog.Builder(context)
            .setTitle("Метаданные пробы")
            .setMessage("Пожалуйста, используйте кнопку ТЕГИ на главном экране")
            .setPositiveButton("ОК", null)
            .create()
        
        dialog.show()
    }
}
