/*
 * Lets Dagger build AnalyticsViewModel from five providers: the metric trend, custom scatter and
 * CSV export use cases, an AnalyticsRepository and a SavedStateHandle. The providers are stored
 * once, at construction, either directly or through create. Each get call asks every provider for
 * a value, in constructor order, and passes the values to newInstance, which calls the view model
 * constructor. The factory caches nothing, so whether a dependency is shared is decided by the
 * provider supplied.
 */
package com.example.clever_2;

import androidx.lifecycle.SavedStateHandle;

import com.example.clever_2.core.domain.usecase.ExportAnalyticsToCsvUseCase;
import com.example.clever_2.core.domain.usecase.GetCustomScatterUseCase;
import com.example.clever_2.core.domain.usecase.GetMetricTrendUseCase;
import com.example.clever_2.core.model.repository.AnalyticsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AnalyticsViewModel_Factory implements Factory<AnalyticsViewModel> {
  // Providers are held instead of values so that each dependency is resolved on every get call,
  // not when the factory is built.
  private final Provider<GetMetricTrendUseCase> getMetricTrendUseCaseProvider;

  private final Provider<GetCustomScatterUseCase> getCustomScatterUseCaseProvider;

  private final Provider<ExportAnalyticsToCsvUseCase> exportAnalyticsToCsvUseCaseProvider;

  private final Provider<AnalyticsRepository> analyticsRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public AnalyticsViewModel_Factory(
      Provider<GetMetricTrendUseCase> getMetricTrendUseCaseProvider,
      Provider<GetCustomScatterUseCase> getCustomScatterUseCaseProvider,
      Provider<ExportAnalyticsToCsvUseCase> exportAnalyticsToCsvUseCaseProvider,
      Provider<AnalyticsRepository> analyticsRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.getMetricTrendUseCaseProvider = getMetricTrendUseCaseProvider;
    this.getCustomScatterUseCaseProvider = getCustomScatterUseCaseProvider;
    this.exportAnalyticsToCsvUseCaseProvider = exportAnalyticsToCsvUseCaseProvider;
    this.analyticsRepositoryProvider = analyticsRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public AnalyticsViewModel get() {
    // Yields a new AnalyticsViewModel on every call, and the argument order must match the
    // constructor exactly.
    return newInstance(getMetricTrendUseCaseProvider.get(), getCustomScatterUseCaseProvider.get(), exportAnalyticsToCsvUseCaseProvider.get(), analyticsRepositoryProvider.get(), savedStateHandleProvider.get());
  }

  // Static wiring entry that returns a new factory wrapping the given providers on every call.
  public static AnalyticsViewModel_Factory create(
      Provider<GetMetricTrendUseCase> getMetricTrendUseCaseProvider,
      Provider<GetCustomScatterUseCase> getCustomScatterUseCaseProvider,
      Provider<ExportAnalyticsToCsvUseCase> exportAnalyticsToCsvUseCaseProvider,
      Provider<AnalyticsRepository> analyticsRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new AnalyticsViewModel_Factory(getMetricTrendUseCaseProvider, getCustomScatterUseCaseProvider, exportAnalyticsToCsvUseCaseProvider, analyticsRepositoryProvider, savedStateHandleProvider);
  }

  // Builds the view model from dependencies the caller already holds, without touching any
  // provider.
  public static AnalyticsViewModel newInstance(GetMetricTrendUseCase getMetricTrendUseCase,
      GetCustomScatterUseCase getCustomScatterUseCase,
      ExportAnalyticsToCsvUseCase exportAnalyticsToCsvUseCase,
      AnalyticsRepository analyticsRepository, SavedStateHandle savedStateHandle) {
    return new AnalyticsViewModel(getMetricTrendUseCase, getCustomScatterUseCase, exportAnalyticsToCsvUseCase, analyticsRepository, savedStateHandle);
  }
}
