/*
 * Drives tag-editing dialogs, tab switching and notebook saving for the main activity by reading
 * and writing its fields directly. Each tag dialog starts from a JSON draft, passes it to the
 * activity's compose dialog, and in the callback stores the edited JSON in the draft preferences,
 * a measurement or a notebook entry before showing a snackbar. Saving to the notebook copies the
 * session list with the draft's tags. The swipe and empty-state methods have empty bodies.
 */
package com.example.clever_2

import androidx.lifecycle.lifecycleScope
import com.example.clever_2.core.model.NotebookEntry
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivityNavigation(private val activity: MainActivity) {

    fun showEditTagsDialog() {
        val configs = activity.mainViewModel.activeTagConfigs.value
        // The callback replaces the draft and saves it as a string under "draft_tags_json". It
        // then refreshes the session header if a session is active.
        activity.showComposeEditTagsDialog(configs, activity.activeDraftTags) { newDraft ->
            activity.activeDraftTags = newDraft
            activity.prefs.edit().putString("draft_tags_json", activity.activeDraftTags.toString()).apply()
            activity.connection.refreshSessionHeaderIfActive()
            Snackbar.make(activity.window.decorView.findViewById(android.R.id.content), "Теги сохранены", Snackbar.LENGTH_SHORT).show()
        }
    }

    fun showEditMeasurementTagsDialog(measurement: Measurement) {
        val configs = activity.mainViewModel.activeTagConfigs.value
        // A null or unparsable tagsJson falls back to an empty object, so the dialog opens with no
        // tags instead of throwing.
        val currentDraft = try { JSONObject(measurement.tagsJson ?: "{}") } catch (e: Exception) { JSONObject() }
        activity.showComposeEditTagsDialog(configs, currentDraft) { newDraft ->
            activity.sessionViewModel.updateMeasurementTags(measurement, newDraft.toString())
            Snackbar.make(activity.window.decorView.findViewById(android.R.id.content), "Теги замера обновлены", Snackbar.LENGTH_SHORT).show()
        }
    }

    fun showEditNotebookEntryTagsDialog(entry: NotebookEntry) {
        val configs = activity.mainViewModel.activeTagConfigs.value
        val currentDraft = try { JSONObject(entry.tagsJson ?: "{}") } catch (e: Exception) { JSONObject() }
        activity.showComposeEditTagsDialog(configs, currentDraft) { newDraft ->
            activity.notebookViewModel.updateTags(entry, newDraft.toString())
            Snackbar.make(activity.window.decorView.findViewById(android.R.id.content), "Теги записи обновлены", Snackbar.LENGTH_SHORT).show()
        }
    }


    /**
     * Each update takes the chosen tab id. invalidateOptionsMenu runs last so the menu is rebuilt
     * after the other views change.
     */
    fun updateTabVisibility(checkedId: Int) {
        activity.updateTopCard(checkedId)
        activity.updateEmptyStates(checkedId)
        activity.updateConnectButtonState(checkedId)
        activity.invalidateOptionsMenu()
    }

    fun saveToNotebook() {
        val list = activity.sessionList
        // Header rows don't count, so a list holding only headers is treated as empty and nothing
        // is saved.
        if (list.none { !it.isHeader }) {
            Snackbar.make(activity.window.decorView.findViewById(android.R.id.content), "Список измерений пуст", Snackbar.LENGTH_SHORT).show()
            return
        }
        val addedCount = activity.notebookViewModel.addFromMeasurements(
            measurements = list,
            farmName = activity.activeDraftTags.optString("farmName").ifEmpty { null },
            cowId = activity.activeDraftTags.optString("cowId").ifEmpty { null },
            sampleType = activity.activeDraftTags.optString("sampleType").ifEmpty { null },
            tagsJson = activity.activeDraftTags.toString()
        )
        // The notebook view model stores the new entries and mirrors them into the database,
        // one row each, so no second save runs here.
        if (addedCount > 0) activity.mainViewModel.loadNotebookEntries()
        // An addedCount of zero picks the "already in notebook" message and skips reloading the
        // entries.
        Snackbar.make(activity.window.decorView.findViewById(android.R.id.content), if (addedCount > 0) "Добавлено в блокнот" else "Все замеры уже в блокноте", Snackbar.LENGTH_SHORT).show()
    }

    fun setupSwipeNavigation() {
        // Свайпы удалены полностью
    }

    fun onSwipeLeft() {
        // Свайпы отключены
    }

    fun onSwipeRight() {
        // Свайпы отключены
    }

    fun updateEmptyStates(tabId: Int? = null) {
        // Пустые состояния обновляет MainActivity
    }

}
