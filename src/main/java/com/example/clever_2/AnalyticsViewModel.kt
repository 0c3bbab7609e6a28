/*
 * Turns the user's chart choices into analytics scatter data and CSV exports. The date range,
 * x-axis, selected metrics, active filters and a reload counter are each held in a state flow. In
 * init these five are combined into use-case parameters, and each change starts a new load whose
 * progress and result go to scatterData. Export runs separately on demand and reports through
 * exportState. Farm and cow values from saved state become the starting filters.
 */
package com.example.clever_2

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.clever_2.core.domain.usecase.ExportAnalyticsToCsvUseCase
import com.example.clever_2.core.domain.usecase.GetCustomScatterUseCase
import com.example.clever_2.core.domain.usecase.GetMetricTrendUseCase
import com.example.clever_2.core.model.analytics.AnalyticsAxis
import com.example.clever_2.core.model.analytics.AnalyticsFilter
import com.example.clever_2.core.model.analytics.CustomScatterData
import com.example.clever_2.core.model.analytics.Metric
import com.example.clever_2.core.model.repository.AnalyticsRepository
import java.io.File
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AnalyticsViewModel @Inject constructor(
    private val getMetricTrendUseCase: GetMetricTrendUseCase,
    private val getCustomScatterUseCase: GetCustomScatterUseCase,
    private val exportAnalyticsToCsvUseCase: ExportAnalyticsToCsvUseCase,
    private val analyticsRepository: AnalyticsRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Read only once here. In init they are turned into starting filters, so later changes to
     * saved state have no effect.
     */
    private val initialFarm: String? = savedStateHandle["farm"]
    private val initialCow: String? = savedStateHandle["cow"]

    /**
     * Starts with FAT. toggleMetric never removes the last metric, so this set is never left
     * empty.
     */
    private val _selectedMetrics = MutableStateFlow<Set<Metric>>(setOf(Metric.FAT))
    val selectedMetrics = _selectedMetrics.asStateFlow()

    private val _dateRange = MutableStateFlow(DateRange.MONTH)
    val dateRange = _dateRange.asStateFlow()

    private val _xAxis = MutableStateFlow<AnalyticsAxis>(AnalyticsAxis.TimestampAxis)
    val xAxis = _xAxis.asStateFlow()

    /**
     * Stays Loading until the first combined parameters produce a result.
     */
    private val _scatterData = MutableStateFlow<LoadState<CustomScatterData>>(LoadState.Loading)
    val scatterData: StateFlow<LoadState<CustomScatterData>> = _scatterData.asStateFlow()

    private val _activeFilters = MutableStateFlow<List<AnalyticsFilter>>(emptyList())
    val activeFilters = _activeFilters.asStateFlow()

    // Bumped to load the data again when the rows change under the same parameters
    private val reloadTick = MutableStateFlow(0)

    private val _exportState = MutableStateFlow<ExportState>(ExportState.Idle)
    val exportState: StateFlow<ExportState> = _exportState.asStateFlow()

    sealed class ExportState {
        object Idle : ExportState()
        object Loading : ExportState()
        data class Success(val file: File) : ExportState()
        data class Error(val exception: Throwable) : ExportState()
    }

    sealed class LoadState<out T> {
        object Loading : LoadState<Nothing>()
        data class Success<T>(val data: T) : LoadState<T>()
        data class Error(val exception: Throwable) : LoadState<Nothing>()
    }

    init {
        val initialFilters = mutableListOf<AnalyticsFilter>()
        // The "farmName" key must match the lookup in getUniqueTagValues, which reads this
        // filter's first value as the farm id.
        initialFarm?.let { initialFilters.add(AnalyticsFilter("farmName", "Ферма", setOf(it))) }
        initialCow?.let { initialFilters.add(AnalyticsFilter("cowId", "Корова", setOf(it))) }
        // Set before combine starts, so the first load already includes the starting filters.
        _activeFilters.value = initialFilters

        viewModelScope.launch {
            // Any change to one of the five flows builds new parameters. The reloadTick value
            // itself is ignored; only its change counts.
            combine(_dateRange, _xAxis, _selectedMetrics, _activeFilters, reloadTick) { range, axis, metrics, filters, _ ->
                val (start, end) = range.toMillis()
                GetCustomScatterUseCase.Params(start, end, filters, axis, metrics)
            }
            .collectLatest { params ->
                _scatterData.value = LoadState.Loading
                // collectLatest cancels a load still in progress when new parameters arrive, so a
                // stale result cannot overwrite a newer one.
                getCustomScatterUseCase(params)
                    .onSuccess { _scatterData.value = LoadState.Success(it) }
                    .onFailure { _scatterData.value = LoadState.Error(it) }
            }
        }
    }

    fun exportToCsv(outputDir: java.io.File) {
        viewModelScope.launch {
            _exportState.value = ExportState.Loading
            // Takes a snapshot of the filters and date range at call time. The x-axis and selected
            // metrics are not part of the export.
            val currentFilters = _activeFilters.value
            val (start, end) = _dateRange.value.toMillis()
            val params = ExportAnalyticsToCsvUseCase.Params(start, end, currentFilters, outputDir)
            exportAnalyticsToCsvUseCase(params)
                .onSuccess { _exportState.value = ExportState.Success(it) }
                .onFailure { _exportState.value = ExportState.Error(it) }
        }
    }

    fun resetExportState() {
        _exportState.value = ExportState.Idle
    }

    fun selectSingleMetric(metric: Metric) {
        _selectedMetrics.value = setOf(metric)
    }

    fun toggleMetric(metric: Metric) {
        // A tag x-axis allows only one metric, so toggling replaces the selection instead of
        // adding to it.
        if (_xAxis.value is AnalyticsAxis.TagAxis) {
            selectSingleMetric(metric)
            return
        }
        _selectedMetrics.update { current ->
            if (metric in current) {
                // Removing the last metric is refused. For example, toggling FAT on {FAT} leaves
                // {FAT}.
                if (current.size > 1) current - metric else current
            } else {
                current + metric
            }
        }
    }

    fun addFilter(filter: AnalyticsFilter) {
        // Filters are not deduplicated, so a second filter with the same tagKey is appended.
        // removeFilter and updateFilter then act on every filter with that key.
        _activeFilters.value = _activeFilters.value + filter
    }

    fun removeFilter(tagKey: String) {
        _activeFilters.value = _activeFilters.value.filter { it.tagKey != tagKey }
    }

    fun clearFilters() {
        _activeFilters.value = emptyList()
    }

    fun updateFilter(tagKey: String, selectedValues: Set<String>) {
        _activeFilters.value = _activeFilters.value.map {
            if (it.tagKey == tagKey) it.copy(selectedValues = selectedValues) else it
        }
    }

    /**
     * The flow is cold, so the date range and farm filter are read when it is collected, not when
     * this method is called.
     */
    fun getUniqueTagValues(tagKey: String): Flow<Result<List<String>>> = flow {
        val (start, end) = _dateRange.value.toMillis()
        // Null when there is no farmName filter or its value set is empty.
        val farmId = _activeFilters.value.find { it.tagKey == "farmName" }?.selectedValues?.firstOrNull()
        emit(analyticsRepository.getUniqueTagValues(tagKey, start, end, farmId))
    }

    fun selectDateRange(range: DateRange) {
        _dateRange.value = range
    }

    fun selectXAxis(axis: AnalyticsAxis) {
        _xAxis.value = axis
        // Keeps the first metric in the set's iteration order and drops the rest, keeping the rule
        // enforced in toggleMetric.
        if (axis is AnalyticsAxis.TagAxis && _selectedMetrics.value.size > 1) {
            _selectedMetrics.value = setOf(_selectedMetrics.value.first())
        }
    }

    /**
     * Генерирует тестовые данные в репозитории.
     */
    fun generateTestData() {
        viewModelScope.launch {
            analyticsRepository.generateTestData()
            // The parameters are unchanged, and a StateFlow skips equal values. Bumping the tick
            // is what makes combine emit again and reload the new rows.
            reloadTick.value++
        }
    }

    enum class DateRange(val displayName: String) {
        WEEK("Неделя"), MONTH("Месяц"), QUARTER("Квартал");
        /**
         * Computed from the clock at every call. WEEK gives 7 × 86,400,000 = 604,800,000 ms before
         * now. Months and quarters are fixed 30 and 90 days.
         */
        fun toMillis(): Pair<Long, Long> {
            val now = System.currentTimeMillis()
            val offset = when (this) {
                WEEK -> 7L * 24 * 60 * 60 * 1000
                MONTH -> 30L * 24 * 60 * 60 * 1000
                QUARTER -> 90L * 24 * 60 * 60 * 1000
            }
            return (now - offset) to now
        }
    }
}
