/*
 * The main screen. It owns the state the MainActivity* helpers work on (sessions, discovery
 * lists, USB handles, draft tags), creates those helpers, hosts MainScreen and the tag sheet in
 * Compose, registers the Bluetooth and USB receivers and starts the loops the helpers define.
 */
package com.example.clever_2

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.example.clever_2.core.database.AppDatabase
import com.example.clever_2.core.domain.model.identityKey
import com.example.clever_2.core.model.KnownDevice
import com.example.clever_2.core.model.NotebookEntry
import com.example.clever_2.core.model.TagConfiguration
import com.example.clever_2.core.model.repository.TagDraftRepository
import com.example.clever_2.core.protocol.FrameParser
import com.example.clever_2.ui.MainScreen
import com.example.clever_2.ui.MainUiState
import com.example.clever_2.ui.theme.CleverTheme
import com.google.android.material.snackbar.Snackbar
import com.hoho.android.usbserial.util.SerialInputOutputManager
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Set by the base class's injection when the context becomes available, before onCreate's body
     * runs. Reading it before that throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var db: AppDatabase

    @Inject
    lateinit var tagDraftRepository: TagDraftRepository

    /**
     * Activity-scoped view models, created lazily on first access. They survive a configuration
     * change, unlike the plain fields below.
     */
    val mainViewModel: MainViewModel by viewModels()
    val sessionViewModel: SessionViewModel by viewModels()
    val knownDevicesViewModel: KnownDevicesViewModel by viewModels()
    val notebookViewModel: NotebookViewModel by viewModels()

    /**
     * The single state MainScreen collects. Every change goes through update with a copy, so
     * concurrent writers from callbacks do not lose each other's fields.
     */
    val uiState = MutableStateFlow(MainUiState())
    /**
     * Lazy because the activity has no usable context while its fields are initialised. It stores
     * each Bluetooth device's confirmed ID under "id_" plus its MAC.
     */
    val prefs by lazy { getSharedPreferences("KleverSmartPro", Context.MODE_PRIVATE) }
    /**
     * Runs the poll loop and the discovery maintenance runnable on the main thread. onDestroy
     * removes both, so neither runs after teardown.
     */
    val handler = Handler(Looper.getMainLooper())

    // Key: the Bluetooth MAC, or "USB_PORT" for the cable; sessions are touched from several threads
    val activeSessions: MutableMap<String, DeviceSession> = ConcurrentHashMap()
    /**
     * These getters read the view models' current value on every call, so a caller always sees the
     * latest list rather than a copy taken earlier.
     */
    val knownDevices: List<KnownDevice> get() = knownDevicesViewModel.devices.value
    val sessionList: List<Measurement> get() = sessionViewModel.measurements.value
    /**
     * The device the top card describes. When it is null, updateTopCard falls back to the cable
     * session, if there is one.
     */
    var selectedDevice: BluetoothDevice? = null
    /**
     * These flags are read through lambdas by AutoConnectManager. onConnectAttempt sets
     * autoConnectionInProgress and connectingMac before it connects.
     */
    var isConnecting = false
    var autoConnectionInProgress = false
    var connectingMac: String? = null
    var lastActiveMac: String? = null
    var activeDraftTags = JSONObject()
    var activeTagKeys: Set<String> = emptySet()

    // Discovery lists: deviceNames runs parallel to discoveredDevices, which is also their lock
    val discoveredDevices = mutableListOf<BluetoothDevice>()
    val deviceNames = mutableListOf<String>()
    /**
     * Concurrent maps and sets, because the discovery receiver and the helpers' threads write them
     * while the main thread reads them.
     */
    val devicePercents: MutableMap<String, Int> = ConcurrentHashMap()
    val deviceLastSeen: MutableMap<String, Long> = ConcurrentHashMap()
    val foundDeviceMacs: MutableSet<String> = ConcurrentHashMap.newKeySet()
    lateinit var deviceListAdapter: ArrayAdapter<String>
    /**
     * The adapters are created later by the helpers. These checks let code test for them instead
     * of hitting an uninitialised lateinit.
     */
    val isDeviceListAdapterInitialized get() = ::deviceListAdapter.isInitialized
    lateinit var devicePickerAdapter: DevicePickerAdapter
    val isDevicePickerAdapterInitialized get() = ::devicePickerAdapter.isInitialized
    lateinit var autoConnectManager: AutoConnectManager
    val isAutoConnectInitialized get() = ::autoConnectManager.isInitialized

    /**
     * The safe cast yields null instead of throwing when the USB service is unavailable.
     */
    val usbManager: UsbManager? by lazy { getSystemService(Context.USB_SERVICE) as? UsbManager }
    /**
     * Atomic so that only one USB connect attempt can claim the flag at a time across threads.
     */
    val usbConnectBusy = AtomicBoolean(false)
    /**
     * Volatile because one thread sets it to stop a USB probe that runs on another thread.
     */
    @Volatile var usbProbeCancelled = false
    var usbListener: UsbSerialListener? = null
    var usbIoManager: SerialInputOutputManager? = null

    /**
     * Each helper gets this activity at construction and works on the shared fields above; the
     * activity's members below forward to them.
     */
    val connection = MainActivityConnection(this)
    val feedback = MainActivityFeedback(this)
    val connectButton = MainActivityConnectButton(this)
    val discovery = MainActivityDiscovery(this)
    val navigation = MainActivityNavigation(this)
    internal val usb = MainActivityUsb(this)
    val deviceDialogs = DeviceDialogs(this)
    /**
     * onFailed rebuilds the activeSessions key the same way BtListenLoop.macOf does ("USB_PORT" or
     * the MAC) and disconnects on the UI thread. usbCandidates lists the IDs of known cable
     * devices, then the last global ID if one is stored. For example, known cable devices 1111 and
     * 2222 plus a stored 3333 give [1111, 2222, 3333].
     */
    private val commandSender = SessionCommandSender(
        onFailed = { s -> runOnUiThread { disconnect(if (s.isUsb) "USB_PORT" else (s.device as BluetoothDevice).address) } },
        usbCandidates = {
            knownDevices.filter { it.mac == "USB_PORT" }.map { it.id } +
                listOfNotNull(mainViewModel.settingsRepository.getLastGlobalId().getDataOrNull())
        }
    )
    /**
     * Built in onCreate. If onDestroy runs before that, the unregister call throws on the
     * uninitialised property, and its catch swallows the exception.
     */
    private lateinit var discoveryReceiver: DiscoveryReceiver

    // The tag sheet (EditTagsDialogContainer) reads these four states
    private val tagSheetVisible = mutableStateOf(false)
    private val tagSheetConfigs = mutableStateOf<List<TagConfiguration>>(emptyList())
    private val tagSheetDraft = mutableStateOf(JSONObject())
    private val tagSheetOnSaved = mutableStateOf<(JSONObject) -> Unit>({})
    /**
     * verificationLabel reads this value, so bumping it makes Compose recompose the cards and read
     * the verification cache again.
     */
    internal val verificationTick = mutableStateOf(0)

    /**
     * Launchers must be registered before the activity starts, so they are fields. Auto-scan
     * resumes only if every required permission is now granted and the manager exists.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (hasRequiredPermissions() && isAutoConnectInitialized) autoConnectManager.startAutoScan()
    }
    /**
     * The result is ignored here; the adapter turning on arrives through discoveryReceiver's
     * onAdapterStateChanged, which starts the scan.
     */
    private val enableBluetoothLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    /**
     * The notebook reload runs on every return from settings. A service action runs only on
     * RESULT_OK, and only when the result carries an ACTION extra.
     */
    private val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // The service centre may have imported measurements into the notebook
        mainViewModel.loadNotebookEntries(); notebookViewModel.reload()
        if (result.resultCode == Activity.RESULT_OK) handleServiceAction(result.data?.getStringExtra("ACTION"))
    }

    /**
     * An attach or a granted permission re-runs the USB start check. A detach ends the session
     * stored under "USB_PORT".
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // The permission intent is immutable, so the grant is read from UsbManager again
                USB_PERMISSION, UsbManager.ACTION_USB_DEVICE_ATTACHED -> usb.checkUsbOnStart()
                UsbManager.ACTION_USB_DEVICE_DETACHED -> disconnect("USB_PORT")
            }
        }
    }

    // A stable instance: rememberOnboardingState is keyed on it
    private val onTabSelected: (Int) -> Unit = { tab ->
        uiState.update { it.copy(selectedTab = tab) }
        navigation.updateTabVisibility(tab)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing draft falls back to "{}", and unparsable JSON falls back to an empty object,
        // so activeDraftTags is never null.
        activeDraftTags = try { JSONObject(mainViewModel.settingsRepository.getDraftTagsJson().getDataOrNull() ?: "{}") } catch (_: Exception) { JSONObject() }

        // Negative percents are raised to 0 before they reach the known-devices list; the card is
        // then redrawn.
        mainViewModel.hardwareRssiManager.setCallback { mac, _, percent ->
            knownDevicesViewModel.updateRssi(mac, maxOf(percent, 0))
            updateTopCard()
        }
        // Created before the receiver and before startAutoScan below, because both call into it.
        // The permission callback checks isAutoConnectInitialized for the same reason.
        autoConnectManager = AutoConnectManager(
            context = this, handler = handler,
            hasPermissions = { hasRequiredPermissions() },
            isConnecting = { isConnecting },
            isAutoConnectionInProgress = { autoConnectionInProgress },
            hasActiveSession = { activeSessions.containsKey(it) },
            activeSessionsEmpty = { activeSessions.isEmpty() },
            knownDevices = { knownDevices },
            hasSelectedDevice = { selectedDevice != null },
            runOnUiThread = { runOnUiThread(it) },
            onScanPhaseChanged = { updateTopCard() },
            onConnectAttempt = { d ->
                autoConnectionInProgress = true
                connectingMac = d.address
                connectToDevice(d, true)
            },
            onIdleHint = { updateTopCard() },
            isFirstLaunch = { knownDevices.isEmpty() && !mainViewModel.hasShownAutoConnectPrompt() },
            onFirstLaunchDeviceFound = { d, name ->
                selectedDevice = d
                uiState.update { it.copy(autoConnectPromptText = "Найден прибор $name. Подключиться и обновить данные?") }
            }
        )
        // When the adapter turns off, every session is dropped and the card is redrawn. Any other
        // state change starts the auto scan again only when the state is STATE_ON.
        discoveryReceiver = DiscoveryReceiver(
            knownDevices = { knownDevices },
            foundDeviceMacs = foundDeviceMacs,
            deviceLastSeen = deviceLastSeen,
            prefsProvider = { prefs },
            isKleverDevice = UiHelpers::isKleverDevice,
            onMainRssiUpdate = { mac, percent, _ -> knownDevicesViewModel.updateRssi(mac, percent) },
            onRssiFound = { d, rssi -> mainViewModel.hardwareRssiManager.onDeviceFound(d, rssi) },
            onAutoConnectFound = { d, rssi -> autoConnectManager.onDeviceFound(d, rssi) },
            onDiscoveryFinished = { autoConnectManager.onDiscoveryFinished() },
            onDiscoveryDeviceFound = { d, percent, name -> discovery.updateDiscoveryList(d, percent, name) },
            onAdapterStateChanged = { state ->
                if (state == BluetoothAdapter.STATE_ON) autoConnectManager.startAutoScan()
                else { disconnectAll(); updateTopCard() }
            }
        )
        // Priority matters only for ordered broadcasts such as the pairing request. It is set just
        // below SYSTEM_HIGH_PRIORITY, the level apps are told not to reach.
        ContextCompat.registerReceiver(this, discoveryReceiver, IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            priority = IntentFilter.SYSTEM_HIGH_PRIORITY - 1
        }, ContextCompat.RECEIVER_EXPORTED)
        ContextCompat.registerReceiver(this, usbReceiver, IntentFilter().apply {
            addAction(USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }, ContextCompat.RECEIVER_EXPORTED)

        // These collectors run on lifecycleScope, so they are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { mainViewModel.knownDevices.collect(KnownDevicesCollector(this@MainActivity)) }
        // Devices changed in memory (signal, new device, forget) reach the screen without a save
        lifecycleScope.launch { knownDevicesViewModel.devices.collect { list -> uiState.update { it.copy(knownDevices = list) } } }
        lifecycleScope.launch { sessionViewModel.measurements.collect(MeasurementsCollector(this@MainActivity)) }
        lifecycleScope.launch { notebookViewModel.entries.collect(NotebookEntriesCollector(this@MainActivity)) }
        lifecycleScope.launch { mainViewModel.observeActiveTagConfigurations().collect(TagConfigurationsCollector(this@MainActivity)) }

        setContent {
            CleverTheme {
                val state by uiState.collectAsState()
                // Each callback forwards to a view model, a helper or a private method of this
                // activity. This activity does not draw the screen itself.
                MainScreen(
                    uiState = state,
                    onDeviceAdd = { deviceDialogs.showAddManual() },
                    onAnalyticsClick = { startActivity(Intent(this, AnalyticsActivity::class.java)) },
                    onDeviceCardClick = { showDevicePicker() },
                    onConnectClick = { handleConnectClick() },
                    onIdChange = { s -> uiState.update { it.copy(currentDeviceIdInput = s) } },
                    onScanClick = { showDevicePicker() },
                    onDeviceSelect = { connection.connectKnownDeviceFromList(it) },
                    onDeviceForget = { forgetDevice(it) },
                    onTabSelected = onTabSelected,
                    onTagsClick = { navigation.showEditTagsDialog() },
                    onSaveToNotebook = { navigation.saveToNotebook() },
                    onDeviceScan = { showDevicePicker() },
                    onMeasurementCopy = { copyToClipboard("Замер", measurementText(it), R.string.msg_measurement_copied) },
                    onMeasurementShare = { shareText(measurementText(it)) },
                    onMeasurementDelete = { deleteMeasurement(it) },
                    onMeasurementsAverage = { list -> sessionViewModel.replaceWithAverage(list, UiHelpers.calculateAverageMeasurement(list)) },
                    onMeasurementUngroup = { sessionViewModel.ungroupAverage(it) },
                    onSampleNumberChange = { m, number -> sessionViewModel.updateSampleNumber(m, number) },
                    onMeasurementTagsChange = { m, tags -> sessionViewModel.updateMeasurementTags(m, tags) },
                    onMeasurementEditTags = { navigation.showEditMeasurementTagsDialog(it) },
                    onEntryCopy = { copyToClipboard("Запись", entryText(it), R.string.msg_notebook_entry_copied) },
                    onEntryShare = { shareText(entryText(it)) },
                    onEntryDelete = { deleteEntry(it) },
                    onEntryTagsChange = { e, tags -> notebookViewModel.updateTags(e, tags) },
                    onEntryEditTags = { navigation.showEditNotebookEntryTagsDialog(it) },
                    onEntryCommentChange = { e, comment -> notebookViewModel.updateComment(e, comment) },
                    onLoadDemoEntries = { notebookViewModel.loadDemoEntries() },
                    verificationStatus = { verificationLabel(it) },
                    onDeviceVerify = { verify(it) },
                    onDeviceMenu = { d ->
                        AlertDialog.Builder(this).setTitle(d.name).setItems(arrayOf("Изменить ID", "Тип прибора")) { _, which ->
                            if (which == 0) deviceDialogs.showEditId(d) else deviceDialogs.showTypeChange(d)
                        }.show()
                    },
                    onSnapshotCancel = { usb.cancelSnapshotDownload(activeSessions.values.firstOrNull { it.isSnapshotMode }) },
                    onAutoConnectConfirm = {
                        closeAutoConnectPrompt()
                        selectedDevice?.let { d -> updateDeviceUI(d); connectToDevice(d) }
                    },
                    onAutoConnectDismiss = { closeAutoConnectPrompt() },
                    onOnboardingSkip = {
                        mainViewModel.settingsRepository.setHasShownOnboarding(true)
                        uiState.update { it.copy(showOnboarding = false) }
                    },
                    onAnalyticsConsent = { granted ->
                        mainViewModel.setAnalyticsConsent(granted)
                        uiState.update { it.copy(showAnalyticsConsentDialog = false, showFullPrivacyDialog = false) }
                    },
                    onShowFullPolicy = { uiState.update { it.copy(showFullPrivacyDialog = true) } },
                    onPolicyDismiss = { uiState.update { it.copy(showFullPrivacyDialog = false) } }
                )
                // The tag sheet is drawn over MainScreen. Dismissing it only hides it; the
                // configs, draft and callback stay until the next showComposeEditTagsDialog call.
                EditTagsDialogContainer(tagSheetVisible, tagSheetConfigs, tagSheetDraft, tagSheetOnSaved) {
                    tagSheetVisible.value = false
                }
            }
        }

        // Onboarding shows unless the stored flag is exactly true (a missing value or a failed
        // read counts as not shown), or when the intent asks for a restart. The consent dialog
        // stays until it has been answered.
        uiState.update {
            it.copy(
                showOnboarding = mainViewModel.settingsRepository.getHasShownOnboarding().getDataOrNull() != true ||
                    intent.getBooleanExtra("RESTART_ONBOARDING", false),
                showAnalyticsConsentDialog = !mainViewModel.hasAnalyticsConsentAnswered()
            )
        }
        // The permission request returns through permissionLauncher, which restarts the scan. The
        // startAutoScan call below still runs at once.
        if (!hasRequiredPermissions()) checkAndRequestPermissions()
        discovery.loadLastDevice()
        handler.post(discovery.discoveryMaintenanceRunnable)
        autoConnectManager.startAutoScan()
        usb.checkUsbOnStart()
        // When the activity was launched by a cable attach, it connects to that device directly,
        // on top of the generic check above.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) usbDeviceOf(intent)?.let { usb.connectToUsbDevice(it) }
        updateTopCard()
    }

    /**
     * setIntent makes later reads of intent, such as the onboarding flag, see this new intent. A
     * restart also moves the UI to the first tab.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra("RESTART_ONBOARDING", false)) {
            uiState.update { it.copy(showOnboarding = true, selectedTab = 0) }
        }
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) usbDeviceOf(intent)?.let { usb.connectToUsbDevice(it) }
    }

    override fun onDestroy() {
        try { unregisterReceiver(discoveryReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(usbReceiver) } catch (_: Exception) {}
        // The poll and maintenance runnables re-post themselves, so they are removed before the
        // sessions close.
        handler.removeCallbacks(connection.pollRunnable)
        handler.removeCallbacks(discovery.discoveryMaintenanceRunnable)
        autoConnectManager.stopAutoScan()
        disconnectAll()
        mainViewModel.hardwareRssiManager.clearCallback()
        // The view model's own cleanup runs only when the activity is really finishing, not when
        // it is recreated after a configuration change.
        if (isFinishing) mainViewModel.onDestroy()
        super.onDestroy()
    }

    // ─── Options menu: settings and the raw measurement log ─────────────────────────────────

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The titles show as words; the placeholder icons ic_list / ic_settings would hide them
        menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, "История замеров")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Настройки")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        MENU_SETTINGS -> {
            // Settings learns whether any session is connected at the moment it is opened.
            settingsLauncher.launch(Intent(this, SettingsActivity::class.java)
                .putExtra("IS_DEVICE_CONNECTED", activeSessions.values.any { it.isConnected }))
            true
        }
        MENU_HISTORY -> {
            // first takes only the current list from the history flow, so the dialog is a one-time
            // view and does not stay subscribed.
            lifecycleScope.launch { showRawHistory(db.historyRecordDao().getAll().first()) }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun handleServiceAction(action: String?) {
        // The download goes to the cable session if there is one, otherwise to a Bluetooth one
        val session = activeSessions["USB_PORT"] ?: activeSessions.values.firstOrNull { it.isConnected }
        // A null or unknown action does nothing. With no session, a download request is dropped
        // without any message.
        when (action) {
            "START_SNAPSHOT" -> session?.let { usb.startSnapshotDownload(it) }
            "START_HISTORY" -> session?.let { usb.startHistoryDownload(it) }
            "NAVIGATE_DEVICES_TAB" -> onTabSelected(0)
        }
    }

    // ─── Members the helpers call ────────────────────────────────────────────────────────────

    fun getAutoId(name: String): String? = DeviceNaming.getAutoId(name)
    fun translateNameWithId(raw: String, id: String): String = DeviceNaming.translateNameWithId(raw, id)
    fun requiresIdConfirmation(name: String): Boolean = DeviceNaming.requiresIdConfirmation(name)
    fun hasRequiredPermissions(): Boolean = UiHelpers.hasRequiredPermissions(this)
    fun checkAndRequestPermissions() = permissionLauncher.launch(UiHelpers.getRequiredPermissions())
    fun requestBluetoothEnable() = enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))

    /**
     * Thin forwards, so helpers and callbacks reach each other through the activity without
     * holding references to one another.
     */
    fun connectToDevice(device: BluetoothDevice, isAutoConnect: Boolean = false) = connection.connectToDevice(device, isAutoConnect)
    fun updateDeviceUI(device: BluetoothDevice, forcedId: String? = null) = connection.updateDeviceUI(device, forcedId)
    fun disconnect(mac: String) = connection.disconnect(mac)
    fun disconnectAll() = connection.disconnectAll()
    fun processPacket(session: DeviceSession, data: ByteArray) = connection.processPacket(session, data)
    fun performSendCmd(session: DeviceSession) = commandSender.performSendCmd(session)
    fun handleConnectClick() = connectButton.handleConnectClick()
    fun showConnectProgress(show: Boolean) = connectButton.showConnectProgress(show)
    fun updateConnectButtonState(tabId: Int? = null) = connectButton.updateConnectButtonState(tabId)
    fun showDevicePicker() = discovery.showDevicePicker()
    fun blinkStatusDot() = feedback.blinkStatusDot()
    fun vibrateDevice() = feedback.vibrateDevice()
    fun updateEmptyStates(tabId: Int? = null) = navigation.updateEmptyStates(tabId)

    /** Starts (or restarts) the poll loop, which re-posts itself from then on. */
    fun startAutoRequest() {
        // Removing any pending run first keeps a second call from starting a second, interleaved
        // poll loop.
        handler.removeCallbacks(connection.pollRunnable)
        handler.post(connection.pollRunnable)
    }

    fun isSessionPhysicallyAlive(mac: String): Boolean {
        // A session counts as alive only when its flag is set and it has either a connected
        // Bluetooth socket or an open USB port. An unknown key gives false.
        val s = activeSessions[mac] ?: return false
        return s.isConnected && (s.socket?.isConnected == true || s.usbPort != null)
    }

    /** Fills the device card and the connect button from the selected device and the sessions. */
    fun updateTopCard(tabId: Int? = null) {
        val device = selectedDevice
        val mac = device?.address
        val session = mac?.let { activeSessions[it] } ?: activeSessions["USB_PORT"]
        // rawName is null only when no device is selected. A name that is null or blocked by a
        // missing permission becomes "Клевер".
        val rawName = device?.let { try { it.name } catch (_: SecurityException) { null } ?: "Клевер" }
        val storedId = mac?.let { prefs.getString("id_$it", null) }.orEmpty()
        // Uses the RSSI manager's last percent when it is non-negative, otherwise the known
        // device's live value, otherwise 0. For example, a manager value of -1 with a stored
        // liveRssi of 62 gives 62.
        val percent = mac?.let { m ->
            mainViewModel.hardwareRssiManager.getLastPercent(m).takeIf { it >= 0 } ?: knownDevices.find { it.mac == m }?.liveRssi
        } ?: 0
        val connected = session?.isConnected == true
        val (_, color, label) = UiHelpers.getDeviceStatusUI(connected, percent, session?.isUsb == true)
        // The card shows "USB" with the session ID when it has fallen back to the cable session.
        // Otherwise the raw name gets the stored ID, then an ID taken from the name, then an empty
        // one.
        val name = when {
            session?.isUsb == true && (device == null || session == activeSessions["USB_PORT"]) -> translateNameWithId("USB", session.deviceId)
            rawName != null -> translateNameWithId(rawName, storedId.ifEmpty { getAutoId(rawName) ?: "" })
            else -> "Прибор не выбран"
        }
        uiState.update {
            it.copy(
                deviceName = name,
                deviceMacOrHint = mac ?: if (session?.isUsb == true) "Кабель USB" else
                    if (knownDevices.isEmpty()) getString(R.string.empty_known_devices) else "Знакомые приборы не найдены рядом",
                rssiText = if (device != null || session != null) label else "",
                isConnecting = isConnecting,
                connectButtonText = connectButton.getConnectionButtonText(activeSessions.size),
                isIdInputVisible = rawName != null && session == null && requiresIdConfirmation(rawName),
                currentDeviceIdInput = if (it.currentDeviceIdInput.isEmpty() && rawName != null && requiresIdConfirmation(rawName)) storedId else it.currentDeviceIdInput,
                statusDotColor = Color(color),
                isStatusDotVisible = activeSessions.isNotEmpty(),
                selectedTab = tabId ?: it.selectedTab
            )
        }
    }

    /** Asks for (or confirms) the 4-digit number of a device that does not carry it in its name. */
    fun confirmAdapterNumber(session: DeviceSession) {
        // Only Bluetooth sessions are asked; for a cable session the cast fails and the method
        // returns.
        val device = session.device as? BluetoothDevice ?: return
        val et = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(4))
            hint = "5591"
            setText(DeviceNaming.pickConfirmId(prefs.getString("id_${device.address}", null), session.deviceId))
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle("Номер прибора")
            .setMessage("Введите заводской номер анализатора (4 цифры), чтобы получать показатели")
            .setView(et)
            .setPositiveButton("Получить показатели", null)
            .setNegativeButton("Отмена", null)
            .create()
        // The positive button is given its handler after show. A handler set this way does not
        // auto-dismiss, so an invalid entry keeps the dialog open with its error.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val id = et.text.toString().trim()
                // Exactly four digit characters are required. For example, "559" or "55a1" sets
                // the error and the dialog stays open.
                if (id.length != 4 || !id.all { it.isDigit() }) {
                    et.error = "Номер должен содержать 4 цифры"
                    return@setOnClickListener
                }
                session.deviceId = id
                session.isConfirmed = true
                prefs.edit { putString("id_${device.address}", id) }
                // The command with the new ID is written off the main thread because a socket
                // write can block. A failed write is ignored.
                thread { try { session.socket?.outputStream?.write(FrameParser.buildCmd(id)) } catch (_: Exception) {} }
                val name = try { device.name } catch (_: SecurityException) { null } ?: "Клевер"
                // The known-devices list is updated in memory first and then saved. After that,
                // the session header takes the new ID and polling restarts with it.
                val updated = mainViewModel.upsertKnownDevice(knownDevices, device.address, name, id,
                    NewDevicesTranslateName1(this), NewDevicesAutoId2(this))
                knownDevicesViewModel.setDevices(updated)
                mainViewModel.saveKnownDevices(updated)
                connection.upsertSessionHeader(id)
                startAutoRequest()
                updateTopCard()
                invalidateOptionsMenu()
                dlg.dismiss()
            }
        }
        dlg.show()
    }

    fun showComposeEditTagsDialog(configs: List<TagConfiguration>, draft: JSONObject, onSaved: (JSONObject) -> Unit) {
        // The configs, draft and callback are set before the visibility flag, so the sheet opens
        // with this call's data rather than the previous one's.
        tagSheetConfigs.value = configs
        tagSheetDraft.value = draft
        tagSheetOnSaved.value = onSaved
        tagSheetVisible.value = true
    }

    // The general share reads only the file name of the saved snapshot
    fun shareSnapshotFile(file: File) = SnapshotManager.shareSnapshotGeneral(this, SnapshotManager.SnapshotMeta(file.name, "", ""))

    fun copyToClipboard(label: String, text: String) {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /**
     * The private overload adds a confirmation snackbar. The public one is used by the helpers,
     * which show their own feedback.
     */
    private fun copyToClipboard(label: String, text: String, messageRes: Int) {
        copyToClipboard(label, text)
        snackbar(getString(messageRes)).show()
    }

    private fun snackbar(text: String) = Snackbar.make(window.decorView.findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT)

    private fun shareText(text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
        startActivity(Intent.createChooser(intent, "Отправить"))
    }

    /**
     * Null parts are dropped, and tags are formatted with no length limit and left out when empty.
     * For example, time "10:15", ID 1234, no sample number, raw "A" and no tags give "10:15 |
     * №1234" and "A" on two lines.
     */
    private fun measurementText(m: Measurement): String =
        listOfNotNull("${m.time} | №${m.deviceId}", m.sampleNumber?.let { "№ пробы: $it" }, m.rawData,
            m.tagsJson?.let { UiHelpers.formatDraftTags(UiHelpers.draftTagsMap(JSONObject(it)), Int.MAX_VALUE) }?.takeIf { it.isNotEmpty() }
        ).joinToString("\n")

    /**
     * Empty parts are left out, so an entry without a comment ends with its raw data.
     */
    private fun entryText(e: NotebookEntry): String =
        listOf("${e.time} | №${e.deviceId}", e.rawData, e.comment).filter { it.isNotEmpty() }.joinToString("\n")

    private fun deleteMeasurement(m: Measurement) {
        // The index is taken before removal, so undo puts the measurement back at the same
        // position. When removeAt returns null, no snackbar is shown.
        val index = sessionList.indexOf(m)
        val removed = sessionViewModel.removeAt(index) ?: return
        snackbar(getString(R.string.msg_measurement_deleted)).setAction(R.string.action_undo) { sessionViewModel.restore(index, removed) }.show()
    }

    private fun deleteEntry(e: NotebookEntry) {
        val index = notebookViewModel.entries.value.indexOf(e)
        val removed = notebookViewModel.removeAt(index) ?: return
        snackbar(getString(R.string.msg_notebook_entry_deleted)).setAction(R.string.action_undo) { notebookViewModel.restore(index, removed) }.show()
    }

    private fun forgetDevice(d: KnownDevice) {
        // The old list is kept for undo. Undo puts it back in memory and saves it again.
        val before = knownDevices
        // Every USB device shares the address "USB_PORT", so only this identity is dropped
        knownDevicesViewModel.setDevices(before.filterNot { it.identityKey() == d.identityKey() })
        lifecycleScope.launch { saveKnownDevicesAfterForget() }
        snackbar(getString(R.string.msg_device_deleted)).setAction(R.string.action_undo) {
            knownDevicesViewModel.setDevices(before)
            mainViewModel.saveKnownDevices(before)
        }.show()
    }

    private fun verificationLabel(d: KnownDevice): String {
        // An empty label is returned when the cache holds no result for this MAC and ID pair.
        verificationTick.value // a finished check changes it, so the cards read the cache again
        val r = mainViewModel.hardwareVerificationManager.getCached(d.mac, d.id) ?: return ""
        return "ФГИС Аршин: " + when (r.status) {
            VerificationManager.VerificationResult.Status.FOUND -> "поверен до ${r.validDate} (осталось ${r.daysLeft} дн.)"
            VerificationManager.VerificationResult.Status.EXPIRED -> "поверка истекла ${r.validDate}"
            VerificationManager.VerificationResult.Status.VALID_NO_DATE -> "поверен, срок не указан"
            VerificationManager.VerificationResult.Status.FAILED -> "признан непригодным"
            VerificationManager.VerificationResult.Status.NOT_FOUND -> "сведения не найдены"
            VerificationManager.VerificationResult.Status.NEED_ID -> "нужен заводской номер"
            VerificationManager.VerificationResult.Status.CHECKING -> "проверка…"
            VerificationManager.VerificationResult.Status.ERROR -> "ошибка запроса"
        }
    }

    private fun verify(d: KnownDevice) {
        // force makes the check run even if a result is cached. A NEED_ID result opens the ID
        // editor, and every result bumps the tick so the labels refresh.
        mainViewModel.hardwareVerificationManager.check(d.mac, d.id, force = true) { r ->
            if (r.status == VerificationManager.VerificationResult.Status.NEED_ID) deviceDialogs.showEditId(d)
            verificationTick.value++
        }
    }

    private fun closeAutoConnectPrompt() {
        // Once the prompt is marked as shown, isFirstLaunch is false from then on, so the
        // first-launch prompt does not come back.
        mainViewModel.setHasShownAutoConnectPrompt(true)
        autoConnectManager.resetFirstLaunchPromptState()
        uiState.update { it.copy(autoConnectPromptText = null) }
    }

    private fun usbDeviceOf(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

    companion object {
        // This action must match the one in usbReceiver's filter, so the permission reply reaches
        // it. The menu IDs tell the two menu items apart in onOptionsItemSelected.
        const val USB_PERMISSION = "com.example.clever_2.USB_PERMISSION"
        private const val MENU_SETTINGS = 1
        private const val MENU_HISTORY = 2
    }
}
