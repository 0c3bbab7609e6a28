package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.TagConfiguration
import com.example.clever_2.core.model.repository.NotebookRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * Use case для наблюдения за активными конфигурациями тегов.
 * 
 * Возвращает Flow активных конфигураций, которые автоматически обновляются
 * при изменении данных в репозитории.
 */
class ObserveActiveTagConfigurationsUseCase @Inject constructor(
    private val notebookRepository: NotebookRepository
) {
    /**
     * Выполняет наблюдение за активными конфигурациями тегов.
     * 
     * @return Flow списка активных конфигураций тегов
     */
    operator fun invoke(): Flow<List<TagConfiguration>> {
        // The repository Flow is passed through unchanged, so emission timing and threading depend
        // entirely on the repository.
        return notebookRepository.observeActiveTagConfigurations()
    }
}
