package com.example.clever_2

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel для сессии измерений — хранит список записей и все операции над ним.
 * StateFlow хранит данные между поворотами экрана и переживает пересоздание Activity.
 */
@HiltViewModel
class SessionViewModel @Inject constructor() : ViewModel() {

    /**
     * A header, when present, is always at index 0. The other entries follow it, newest first.
     */
    private val _measurements = MutableStateFlow<List<Measurement>>(emptyList())
    val measurements: StateFlow<List<Measurement>> = _measurements.asStateFlow()

    /**
     * Создаёт или обновляет заголовок сессии.
     * Если в начале списка уже есть запись сессии — заменяет её, иначе вставляет новую.
     */
    fun upsertHeader(header: Measurement) {
        val current = _measurements.value
        // [H1, A, B] with H2 becomes [H2, A, B]; [A, B] becomes [H2, A, B].
        _measurements.value = if (current.isNotEmpty() && current[0].isHeader) {
            listOf(header) + current.drop(1)
        } else {
            listOf(header) + current
        }
    }

    /**
     * Добавляет измерение после заголовка сессии (первая позиция списка).
     */
    fun addMeasurement(measurement: Measurement) {
        val current = _measurements.value
        // A new entry goes right after the header: [H, A] plus B gives [H, B, A].
        val headerOffset = if (current.isNotEmpty() && current[0].isHeader) 1 else 0
        val header = if (headerOffset == 1) listOf(current[0]) else emptyList()
        val rest = if (headerOffset == 1) current.drop(1) else current
        _measurements.value = header + measurement + rest
    }

    /**
     * Удаляет запись по индексу.
     * Возвращает удалённый объект или null если индекс вне диапазона.
     */
    fun removeAt(index: Int): Measurement? {
        val current = _measurements.value
        if (index < 0 || index >= current.size) return null
        val item = current[index]
        // Only this position is removed, even if an equal item appears elsewhere.
        _measurements.value = current.filterIndexed { i, _ -> i != index }
        return item
    }

    /**
     * Восстанавливает ранее удалённую запись на исходную позицию.
     */
    fun restore(index: Int, item: Measurement) {
        val current = _measurements.value.toMutableList()
        // The index is clamped: 5 on a 3-item list appends, and -1 inserts at 0, which is before
        // any header.
        current.add(index.coerceIn(0, current.size), item)
        _measurements.value = current
    }

    /**
     * Заменяет выбранные измерения группой «Среднее».
     */
    fun replaceWithAverage(selected: List<Measurement>, avgMeasurement: Measurement) {
        val current = _measurements.value.toMutableList()
        // The average takes the position of the first selected item. Every element equal to any
        // selected one is removed. Example: [H, A, B, C] with [B, C] selected gives [H, A, Avg].
        val insertPos = current.indexOfFirst { it in selected }
        if (insertPos == -1) return
        current.removeAll(selected)
        current.add(insertPos.coerceIn(0, current.size), avgMeasurement)
        _measurements.value = current
    }

    /**
     * Разгруппирует «Среднее» и возвращает дочерние измерения на исходную позицию.
     */
    fun ungroupAverage(averageMeasurement: Measurement) {
        val current = _measurements.value.toMutableList()
        val index = current.indexOf(averageMeasurement)
        if (index == -1) return
        current.removeAt(index)
        // The children take the average's old position, in their stored order.
        current.addAll(index, averageMeasurement.childMeasurements)
        _measurements.value = current
    }

    /**
     * Обновляет подпись образца для конкретного измерения.
     */
    fun updateSampleNumber(measurement: Measurement, newNumber: String) {
        val current = _measurements.value.toMutableList()
        val index = current.indexOf(measurement)
        if (index == -1) return
        // A blank number is stored as null.
        current[index] = measurement.copy(
            sampleNumber = newNumber.takeIf { it.isNotBlank() }
        )
        _measurements.value = current
    }

    /**
     * Обновляет строку меток для конкретного измерения.
     */
    fun updateMeasurementTags(measurement: Measurement, newTagsJson: String?) {
        val current = _measurements.value.toMutableList()
        val index = current.indexOf(measurement)
        if (index == -1) return
        current[index] = measurement.copy(tagsJson = newTagsJson)
        _measurements.value = current
    }
}
