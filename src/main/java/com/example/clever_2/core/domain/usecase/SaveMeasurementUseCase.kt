package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.MeasurementRecord
import com.example.clever_2.core.model.Result
import com.example.clever_2.core.model.repository.NotebookRepository
import javax.inject.Inject

/**
 * Use case for saving a measurement record.
 * 
 * Delegates to the NotebookRepository for actual persistence.
 */
class SaveMeasurementUseCase @Inject constructor(
    private val notebookRepository: NotebookRepository
) {
    /**
     * Executes the measurement saving operation.
     * 
     * @param record The measurement record to save
     * @return The result of the repository insert
     */
    suspend operator fun invoke(record: MeasurementRecord): Result<Unit> {
        // The repository's Result is returned unchanged; the record is not validated or retried
        // here.
        return notebookRepository.insertMeasurementRecord(record)
    }
}
