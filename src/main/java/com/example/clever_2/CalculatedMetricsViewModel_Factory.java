/*
 * Lets Dagger build CalculatedMetricsViewModel from providers of three use cases: density-freezing
 * scatter, metric trend and group comparison. The providers are stored at construction. Each get
 * call resolves all three in constructor order and passes them to newInstance, which calls the
 * view model constructor. Nothing is cached, so every get yields a new view model.
 */
package com.example.clever_2;

import com.example.clever_2.core.domain.usecase.GetDensityFreezingScatterUseCase;
import com.example.clever_2.core.domain.usecase.GetGroupComparisonUseCase;
import com.example.clever_2.core.domain.usecase.GetMetricTrendUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CalculatedMetricsViewModel_Factory implements Factory<CalculatedMetricsViewModel> {
  // Holding providers defers resolving each use case until get is called.
  private final Provider<GetDensityFreezingScatterUseCase> getDensityFreezingScatterUseCaseProvider;

  private final Provider<GetMetricTrendUseCase> getMetricTrendUseCaseProvider;

  private final Provider<GetGroupComparisonUseCase> getGroupComparisonUseCaseProvider;

  public CalculatedMetricsViewModel_Factory(
      Provider<GetDensityFreezingScatterUseCase> getDensityFreezingScatterUseCaseProvider,
      Provider<GetMetricTrendUseCase> getMetricTrendUseCaseProvider,
      Provider<GetGroupComparisonUseCase> getGroupComparisonUseCaseProvider) {
    this.getDensityFreezingScatterUseCaseProvider = getDensityFreezingScatterUseCaseProvider;
    this.getMetricTrendUseCaseProvider = getMetricTrendUseCaseProvider;
    this.getGroupComparisonUseCaseProvider = getGroupComparisonUseCaseProvider;
  }

  @Override
  public CalculatedMetricsViewModel get() {
    // The argument order must stay in step with the CalculatedMetricsViewModel constructor
    // signature.
    return newInstance(getDensityFreezingScatterUseCaseProvider.get(), getMetricTrendUseCaseProvider.get(), getGroupComparisonUseCaseProvider.get());
  }

  public static CalculatedMetricsViewModel_Factory create(
      Provider<GetDensityFreezingScatterUseCase> getDensityFreezingScatterUseCaseProvider,
      Provider<GetMetricTrendUseCase> getMetricTrendUseCaseProvider,
      Provider<GetGroupComparisonUseCase> getGroupComparisonUseCaseProvider) {
    // Returns a new factory wrapping the given providers on every call.
    return new CalculatedMetricsViewModel_Factory(getDensityFreezingScatterUseCaseProvider, getMetricTrendUseCaseProvider, getGroupComparisonUseCaseProvider);
  }

  public static CalculatedMetricsViewModel newInstance(
      GetDensityFreezingScatterUseCase getDensityFreezingScatterUseCase,
      GetMetricTrendUseCase getMetricTrendUseCase,
      GetGroupComparisonUseCase getGroupComparisonUseCase) {
    // Builds the view model directly from resolved use cases, without touching any provider.
    return new CalculatedMetricsViewModel(getDensityFreezingScatterUseCase, getMetricTrendUseCase, getGroupComparisonUseCase);
  }
}
