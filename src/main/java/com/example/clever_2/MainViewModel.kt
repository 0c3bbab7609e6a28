/*
 * Holds the screen state for known devices, notebook entries and active tag configurations as
 * read-only StateFlows, each filled by coroutines that call the injected use cases. Loading starts
 * from init, and the active-tag observer keeps running until the ViewModel is cleared, also
 * pruning tag drafts to the current keys. saveMeasurement persists a record and then adds a
 * matching notebook entry to storage and state unless an identical entry is already there.
 * Settings calls go straight to SettingsRepository, and the two hardware managers are exposed as
 * they are and shut down in onDestroy.
 */
package com.example.clever_2

import android.util.Log
import androidx.lifecycle.ViewModel
import com.example.clever_2.core.domain.usecase.GetActiveTagConfigurationsUseCase
import com.example.clever_2.core.domain.usecase.GetKnownDevicesUseCase
import com.example.clever_2.core.domain.usecase.LoadNotebookEntriesUseCase
import com.example.clever_2.core.domain.usecase.ObserveActiveTagConfigurationsUseCase
import com.example.clever_2.core.domain.usecase.SaveKnownDevicesUseCase
import com.example.clever_2.core.domain.usecase.SaveMeasurementUseCase
import com.example.clever_2.core.domain.usecase.SaveNotebookEntriesUseCase
import com.example.clever_2.core.domain.usecase.UpsertKnownDeviceUseCase
import com.example.clever_2.core.model.KnownDevice
import com.example.clever_2.core.model.MeasurementRecord
import com.example.clever_2.core.model.NotebookEntry
import com.example.clever_2.core.model.Result
import com.example.clever_2.core.model.SettingsRepository
import com.example.clever_2.core.model.TagConfiguration
import com.example.clever_2.core.model.repository.TagDraftRepository
import java.util.UUID
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    private val getKnownDevicesUseCase: GetKnownDevicesUseCase,
    private val saveKnownDevicesUseCase: SaveKnownDevicesUseCase,
    private val upsertKnownDeviceUseCase: UpsertKnownDeviceUseCase,
    private val loadNotebookEntriesUseCase: LoadNotebookEntriesUseCase,
    private val saveNotebookEntriesUseCase: SaveNotebookEntriesUseCase,
    private val getActiveTagConfigurationsUseCase: GetActiveTagConfigurationsUseCase,
    private val observeActiveTagConfigurationsUseCase: ObserveActiveTagConfigurationsUseCase,
    private val saveMeasurementUseCase: SaveMeasurementUseCase,
    private val tagDraftRepository: TagDraftRepository,
    val settingsRepository: SettingsRepository,
    private val rssiManager: BluetoothRssiManager,
    private val verificationManager: VerificationManager
) : ViewModel() {

    /**
     * This is a scope of its own rather than viewModelScope, so it lives until onCleared cancels
     * it. The SupervisorJob keeps one failed launch from cancelling the other coroutines, such as
     * the long-running tag observer.
     */
    private val vmScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _knownDevices = MutableStateFlow<List<KnownDevice>>(emptyList())
    val knownDevices: StateFlow<List<KnownDevice>> = _knownDevices

    private val _notebookEntries = MutableStateFlow<List<NotebookEntry>>(emptyList())
    val notebookEntries: StateFlow<List<NotebookEntry>> = _notebookEntries

    private val _activeTagConfigs = MutableStateFlow<List<TagConfiguration>>(emptyList())
    val activeTagConfigs: StateFlow<List<TagConfiguration>> = _activeTagConfigs

    /**
     * Derived from activeTagConfigs on every emission, so it always matches the latest config
     * list; duplicate keys collapse to one entry.
     */
    private val _activeTagKeys = MutableStateFlow<Set<String>>(emptySet())
    val activeTagKeys: StateFlow<Set<String>> = _activeTagKeys

    /**
     * These are the same injected instances, so callers share their state with onDestroy's
     * teardown.
     */
    val hardwareRssiManager get() = rssiManager
    val hardwareVerificationManager get() = verificationManager

    /**
     * Each call starts its own coroutine, so all three flows begin empty and fill in as the use
     * cases return.
     */
    init {
        loadKnownDevices()
        loadNotebookEntries()
        observeActiveTagConfigs()
    }

    fun loadKnownDevices() {
        vmScope.launch {
            val res = getKnownDevicesUseCase()
            // Only Success replaces the list. On Error the previous list stays and the exception
            // is logged.
            if (res is Result.Success) {
                Log.d("MainActivity", "LOAD known devices: n=${res.data.size}")
                _knownDevices.value = res.data
            } else if (res is Result.Error) {
                Log.e("MainActivity", "LOAD known devices failed", res.exception)
            }
        }
    }

    private fun observeActiveTagConfigs() {
        vmScope.launch {
            // This collect does not end on its own. It keeps running for the life of vmScope, and
            // each emission replaces the configs, recomputes the keys and prunes drafts. For
            // example, configs with keys a and b give {a, b}, and that set is passed to
            // pruneToActiveKeys.
            observeActiveTagConfigurationsUseCase().collect { list ->
                _activeTagConfigs.value = list
                _activeTagKeys.value = list.map { it.key }.toSet()
                // Reads back the set just assigned, so the repository receives exactly the
                // published keys.
                tagDraftRepository.pruneToActiveKeys(_activeTagKeys.value)
            }
        }
    }

    /**
     * A pure pass-through that returns the updated list without persisting or publishing it. The
     * caller must pass the result to saveKnownDevices.
     */
    fun upsertKnownDevice(
        knownDevices: List<KnownDevice>,
        connectionType: String,
        displayName: String,
        savedId: String,
        translateNameWithId: (String, String) -> String,
        getAutoId: (String) -> String?
    ): List<KnownDevice> {
        return upsertKnownDeviceUseCase(
            knownDevices, connectionType, displayName, savedId, translateNameWithId, getAutoId
        )
    }

    fun saveKnownDevices(devices: List<KnownDevice>) {
        vmScope.launch {
            val res = saveKnownDevicesUseCase(devices)
            // State changes only after a successful save. A failed save leaves the old list in
            // place with no log.
            if (res is Result.Success) {
                _knownDevices.value = devices
            }
        }
    }

    fun loadNotebookEntries() {
        vmScope.launch {
            // Replaces the list with whatever the use case returns, with no Success/Error check.
            _notebookEntries.value = loadNotebookEntriesUseCase()
        }
    }

    suspend fun getActiveTagConfigurations(): List<TagConfiguration> {
        return getActiveTagConfigurationsUseCase()
    }

    /**
     * Returns a new flow from the use case, separate from the one collected in init.
     */
    fun observeActiveTagConfigurations(): Flow<List<TagConfiguration>> {
        return observeActiveTagConfigurationsUseCase()
    }

    /**
     * Runs in the caller's coroutine, not vmScope. The measurement is saved before the notebook is
     * touched, so a throw here skips the notebook update.
     */
    suspend fun saveMeasurement(record: MeasurementRecord) {
        saveMeasurementUseCase(record)
        
        // Also update local notebook entries list state
        val entry = NotebookEntry(
            UUID.randomUUID().toString(),
            // Records read back from the analyser's memory carry their time ("dd.MM.yyyy HH:mm")
            // in rawHex; a live record's rawHex is its raw data, so it is stamped now.
            record.rawHex.takeIf { Regex("""\d{2}\.\d{2}\.\d{4} \d{2}:\d{2}""").matches(it) } ?: UiHelpers.getCurrentTime(),
            record.calibration,
            record.deviceId,
            record.rawData,
            record.comment ?: "",
            System.currentTimeMillis(),
            record.farmName,
            record.cowId,
            record.sampleType,
            record.milkYield,
            record.customTags
        )
        
        // Reloads from storage instead of copying _notebookEntries, so the check and the save work
        // on the persisted list.
        val currentEntries = loadNotebookEntriesUseCase().toMutableList()

        // Skip the entry if an identical one is already stored
        val isDuplicate = currentEntries.any {
            // The random id and millisecond stamp are ignored. Two live records from one device
            // with the same rawData are duplicates whenever getCurrentTime yields the same string
            // for both.
            it.deviceId == entry.deviceId && it.time == entry.time && it.rawData == entry.rawData
        }
        
        if (!isDuplicate) {
            // Index 0 keeps the newest entry first.
            currentEntries.add(0, entry)
            saveNotebookEntriesUseCase(currentEntries)
            _notebookEntries.value = currentEntries
        }
    }

    /**
     * A null result, as from a failure, counts as false, so the question is treated as unanswered.
     */
    fun hasAnalyticsConsentAnswered(): Boolean = settingsRepository.hasAnalyticsConsentAnswered().getDataOrNull() == true
    fun setAnalyticsConsent(granted: Boolean) { settingsRepository.setAnalyticsConsent(granted) }
    
    fun hasShownAutoConnectPrompt(): Boolean = settingsRepository.getHasShownAutoConnectPrompt().getDataOrNull() == true
    fun setHasShownAutoConnectPrompt(shown: Boolean) { settingsRepository.setHasShownAutoConnectPrompt(shown) }

    /**
     * Nothing in this class calls this. The owner must call it to stop the managers, separately
     * from onCleared.
     */
    fun onDestroy() {
        rssiManager.destroy()
        verificationManager.cancelAll()
    }

    override fun onCleared() {
        // Also stops the tag observer and any pending loads or saves launched in vmScope.
        vmScope.cancel()
    }
}
