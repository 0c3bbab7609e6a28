package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.KnownDevice
import com.example.clever_2.core.model.Result
import com.example.clever_2.core.model.repository.KnownDeviceRepository
import javax.inject.Inject

/**
 * UseCase для получения списка известных устройств
 */
class GetKnownDevicesUseCase @Inject constructor(
    private val knownDeviceRepository: KnownDeviceRepository
) {
    /**
     * Получить список всех известных устройств
     * @return Result<List<KnownDevice>> - список устройств
     */
    suspend operator fun invoke(): Result<List<KnownDevice>> {
        // Any exception from the repository propagates to the caller; this never returns a failure
        // Result, only Success.
        val devices = knownDeviceRepository.getAllKnownDevices()
        return Result.Success(devices)
    }
}
