/*
 * Returns the notebook repository's active tag configurations unchanged, with no filtering,
 * caching or error handling of its own.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.TagConfiguration
import com.example.clever_2.core.model.repository.NotebookRepository
import javax.inject.Inject

class GetActiveTagConfigurationsUseCase @Inject constructor(
    private val notebookRepository: NotebookRepository
) {
    suspend operator fun invoke(): List<TagConfiguration> {
        return notebookRepository.getActiveTagConfigurations()
    }
}
