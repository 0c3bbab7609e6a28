package com.example.clever_2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.clever_2.core.domain.usecase.GetDensityFreezingScatterUseCase
import com.example.clever_2.core.domain.usecase.GetGroupComparisonUseCase
import com.example.clever_2.core.domain.usecase.GetMetricTrendUseCase
import com.example.clever_2.core.model.analytics.Metric
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Gathers five use-case results into one Success state. A failed call never produces an error
 * state, only a zero or null field.
 */
@HiltViewModel
class CalculatedMetricsViewModel @Inject constructor(
    // Список всех используемых в экране Use Cases:
    private val getDensityFreezingScatterUseCase: GetDensityFreezingScatterUseCase,
    private val getMetricTrendUseCase: GetMetricTrendUseCase,
    private val getGroupComparisonUseCase: GetGroupComparisonUseCase
) : ViewModel() {

    // Состояние, которое отслеживает интерфейс (загрузка или готовые данные)
    private val _uiState = MutableStateFlow<CalculatedMetricsUiState>(CalculatedMetricsUiState.Loading)
    val uiState: StateFlow<CalculatedMetricsUiState> = _uiState.asStateFlow()

    init {
        // Когда ViewModel только создалась, она сразу приступает к сбору данных
        loadData()
    }

    /**
     * Each call starts a new coroutine without cancelling earlier ones, so whichever finishes last
     * sets the state.
     */
    fun loadData() {
        // Запускаем корутину, привязанную к жизни вьюмодели
        viewModelScope.launch {
            // Перевод интерфейса в режим ожидания
            _uiState.value = CalculatedMetricsUiState.Loading

            // Задаем временной период для анализа (делаем это один раз для всего):
            val endTime = System.currentTimeMillis()
            // Long arithmetic is required here: 30*24*60*60*1000 = 2,592,000,000 ms, which is more
            // than Int.MAX_VALUE and would overflow as Int.
            val startTime = endTime - (30L * 24 * 60 * 60 * 1000) // 30 дней

            // Выполняем запросы по очереди и получаем результаты.
            val densityObj = getDensityFreezingScatterUseCase(
                GetDensityFreezingScatterUseCase.Params(startTime, endTime)
            ).getOrNull()

            // The calls run one after another over the same window, so the load time is their sum.
            val fatObj = getMetricTrendUseCase(
                GetMetricTrendUseCase.Params(startTime, endTime, metric = Metric.FAT)
            ).getOrNull()

            val proteinObj = getMetricTrendUseCase(
                GetMetricTrendUseCase.Params(startTime, endTime, metric = Metric.PROTEIN)
            ).getOrNull()

            val somoObj = getMetricTrendUseCase(
                GetMetricTrendUseCase.Params(startTime, endTime, metric = Metric.SOMO)
            ).getOrNull()

            val groupComparison = getGroupComparisonUseCase(
                GetGroupComparisonUseCase.Params(startTime, endTime, Metric.FAT, GetGroupComparisonUseCase.GroupBy.FARM)
            ).getOrNull()

            // берем нужные нам данные из пришедших объектов.
            // Если запрос завершился ошибкой, оставляем значение по умолчанию
            val outlierCount = densityObj?.outlierCount ?: 0
            // This counts every density point. Both counts are 0 when the density request fails.
            val totalCheckedPoints = densityObj?.points?.size ?: 0
            // On failure the trends stay null rather than taking a default.
            val fatData = fatObj?.trend
            val proteinData = proteinObj?.trend
            val somoData = somoObj?.trend

            // Переводим интерфейс в режим Success с собранными данными
            _uiState.value = CalculatedMetricsUiState.Success(
                outliersCount = outlierCount,
                totalScatterPoints = totalCheckedPoints,
                fatTrend = fatData,
                proteinTrend = proteinData,
                somoTrend = somoData,
                groupComparison = groupComparison,
            )
        }
    }
}
