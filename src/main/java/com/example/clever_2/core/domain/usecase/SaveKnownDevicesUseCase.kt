package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.KnownDevice
import com.example.clever_2.core.model.Result
import com.example.clever_2.core.model.repository.KnownDeviceRepository
import javax.inject.Inject

/**
 * Use case для сохранения известных устройств.
 * 
 * Инкапсулирует логику взаимодействия с репозиторием известных устройств.
 */
class SaveKnownDevicesUseCase @Inject constructor(
    private val knownDeviceRepository: KnownDeviceRepository
) {
    /**
     * Сохраняет список устройств в базу данных.
     * 
     * @param devices Список устройств для сохранения
     * @return Result.Success после сохранения всех устройств
     */
    suspend operator fun invoke(devices: List<KnownDevice>): Result<Unit> {
        // Получаем текущий список сохраненных устройств
        val existingDevices = knownDeviceRepository.getAllKnownDevices()
        
        // Добавляем только те устройства, которых еще нет в списке
        val newDevices = devices.filter { device ->
            existingDevices.none { existing ->
                existing.id == device.id && existing.isVirtual == device.isVirtual
            }
        }
        
        // Обновляем существующие устройства
        val existingDevicesToUpdate = devices.filter { device ->
            existingDevices.any { existing ->
                existing.id == device.id && existing.isVirtual == device.isVirtual
            }
        }
        
        // Добавляем новые устройства
        for (device in newDevices) {
            // A device matches only when both id and isVirtual are equal, so one id may exist once
            // real and once virtual. New devices are written before matched ones.
            knownDeviceRepository.addKnownDevice(device)
        }
        
        // Обновляем существующие устройства
        for (device in existingDevicesToUpdate) {
            // Matched devices also go through addKnownDevice rather than a separate update call.
            knownDeviceRepository.addKnownDevice(device)
        }
        
        // Stored devices missing from the list were forgotten
        existingDevices.filter { e -> devices.none { it.id == e.id && it.isVirtual == e.isVirtual } }
            .forEach { knownDeviceRepository.removeKnownDevice(it) }

        // Success is always returned; an exception from the repository propagates instead of
        // becoming a Result.
        return Result.Success(Unit)
    }
}
