/*
 * Dialogs for adding a virtual device by a four-digit ID, changing a known device's type code and
 * editing a device's ID. Each dialog builds a new device list and passes it to
 * knownDevicesViewModel, then persists it with mainViewModel.saveKnownDevices. The add and edit
 * dialogs set the positive button's handler inside setOnShowListener, so invalid input only shows
 * an error and the dialog stays open. Editing an ID also writes it to prefs, pushes it into any
 * active session for that MAC and refreshes the top card when that device is selected.
 */
package com.example.clever_2

import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.example.clever_2.core.model.KnownDevice
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceDialogs(private val activity: MainActivity) {

    fun showAddManual() {
        val dView = LayoutInflater.from(activity).inflate(R.layout.dialog_add_manual, null)
        val etId = dView.findViewById<EditText>(R.id.etManualId)
        val spinner = dView.findViewById<Spinner>(R.id.spinnerManualType)
        val types = arrayOf("Клевер-2", "Клевер-2М", "Клевер-2 Лабораторный")
        spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, types)
        
        val dlg = AlertDialog.Builder(activity)
            .setTitle("Добавить прибор вручную для поиска поверки")
            .setView(dView)
            .setPositiveButton("Добавить", null)
            .setNegativeButton("Отмена", null)
            .create()
            
        // getButton returns a button only after the dialog is shown, and replacing its listener
        // here skips AlertDialog's automatic dismiss on click.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val idStr = etId.text.toString().trim()
                // Input is trimmed before the length check, so " 1234 " is accepted as "1234".
                if (idStr.length != 4) {
                    etId.error = "ID должен состоять из 4 цифр"
                    return@setOnClickListener
                }
                // An ID already held by any known device is rejected, so two devices never share
                // one virtual MAC.
                if (activity.knownDevices.any { it.id == idStr }) {
                    etId.error = "Прибор с таким ID уже есть"
                    return@setOnClickListener
                }

                val selectedType = types[spinner.selectedItemPosition]
                // Spinner position maps to a short type code: 1 gives "2M", 2 gives "LAB", and
                // position 0 or anything else gives "2".
                val shortType = when (spinner.selectedItemPosition) {
                    1 -> "2M"
                    2 -> "LAB"
                    else -> "2"
                }
                // A virtual device's MAC is built from its ID, e.g. 5591 becomes "VIRTUAL-5591",
                // the same key passed to the verification check below.
                val newDevice = KnownDevice(
                    macAddress = "VIRTUAL-$idStr",
                    name = selectedType,
                    id = idStr,
                    type = shortType,
                    isVirtual = true
                )
                activity.knownDevicesViewModel.upsertDevice(newDevice)
                activity.mainViewModel.saveKnownDevices(activity.knownDevices.toList())
                activity.updateEmptyStates()
                
                // Проверяем в базе этот ID
                activity.mainViewModel.hardwareVerificationManager.check("VIRTUAL-$idStr", idStr) {
                    activity.verificationTick.value++ // the cards read the cache again
                }
                
                dlg.dismiss()
            }
        }
        dlg.show()
    }

    fun showTypeChange(d: KnownDevice) {
        val items = arrayOf("2М", "Лабораторный", "Сбросить")
        AlertDialog.Builder(activity)
            .setTitle("Тип прибора")
            .setItems(items) { _, w ->
                val newT = when (w) {
                    0 -> "2M"
                    1 -> "LAB"
                    else -> "2"
                }
                val updatedDevices = activity.knownDevices.map {
                    // Identity comparison changes only the exact instance passed in. An equal copy
                    // elsewhere in the list is left untouched.
                    if (it === d) it.copy(type = newT) else it
                }
                activity.knownDevicesViewModel.setDevices(updatedDevices)
                activity.lifecycleScope.launch { activity.mainViewModel.saveKnownDevices(updatedDevices) }
            }.show()
    }

    fun showEditId(d: KnownDevice) {
        val et = EditText(activity)
        et.setText(d.id)
        et.inputType = InputType.TYPE_CLASS_NUMBER
        et.hint = "5591"
        et.filters = arrayOf(InputFilter.LengthFilter(4))
        // Posting selectAll delays it until the view is laid out, so typing replaces the old ID.
        et.post { et.selectAll() }
        
        val dlg = AlertDialog.Builder(activity)
            .setTitle(if (d.isVirtual) "Изменить ID (виртуальный)" else "Изменить ID прибора")
            .setMessage("Введите заводской номер (4 цифры) для корректной работы с базой и ФГИС «Аршин»")
            .setView(et)
            .setPositiveButton("Сохранить", null)
            .setNegativeButton("Отмена", null)
            .create()

        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val v = et.text.toString().trim()
                if (v.length != 4) {
                    et.error = "ID должен состоять из 4 цифр"
                    return@setOnClickListener
                }
                val updatedDevices = activity.knownDevices.map {
                    // Only virtual devices get a new MAC. Example: name "Клевер-2 1234" with old
                    // ID 1234 and new 5591 loses the suffix, passes through translateNameWithId
                    // unchanged and becomes "Клевер-2 5591".
                    if (it === d) it.copy(
                        id = v,
                        macAddress = if (d.isVirtual) "VIRTUAL-$v" else d.macAddress,
                        name = DeviceNaming.translateNameWithId(d.name.removeSuffix(" ${d.id}"), v)
                    ) else it
                }
                activity.knownDevicesViewModel.setDevices(updatedDevices)
                activity.lifecycleScope.launch { activity.mainViewModel.saveKnownDevices(updatedDevices) }
                activity.prefs.edit { putString("id_${d.mac}", v) } // the top card names the device by it
                
                // The session keyed by the old MAC takes the new ID. performSendCmd is called with
                // it only while that session is physically alive.
                activity.activeSessions[d.mac]?.deviceId = v
                if (activity.isSessionPhysicallyAlive(d.mac)) {
                    activity.activeSessions[d.mac]?.let { activity.performSendCmd(it) }
                }
                // Only when this device is the selected one are the ID input state and the top
                // card refreshed, on the UI thread.
                if (activity.selectedDevice?.address == d.mac) {
                    activity.runOnUiThread {
                        activity.uiState.update { it.copy(currentDeviceIdInput = v) }; activity.updateTopCard()
                    }
                }
                dlg.dismiss()
            }
        }
        dlg.show()
    }
}
