/*
 * Sets the saveMeasurementUseCase field of an existing ServiceActivity. injectMembers asks the
 * stored provider for a value and hands it to the static setter, which callers holding a ready use
 * case can also call directly.
 */
package com.example.clever_2;

import com.example.clever_2.core.domain.usecase.SaveMeasurementUseCase;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ServiceActivity_MembersInjector implements MembersInjector<ServiceActivity> {
  private final Provider<SaveMeasurementUseCase> saveMeasurementUseCaseProvider;

  public ServiceActivity_MembersInjector(Provider<SaveMeasurementUseCase> saveMeasurementUseCaseProvider) {
    this.saveMeasurementUseCaseProvider = saveMeasurementUseCaseProvider;
  }

  public static MembersInjector<ServiceActivity> create(
      Provider<SaveMeasurementUseCase> saveMeasurementUseCaseProvider) {
    return new ServiceActivity_MembersInjector(saveMeasurementUseCaseProvider);
  }

  @Override
  public void injectMembers(ServiceActivity instance) {
    // The provider is asked on every injection, so two activities share one use case only if the
    // provider scopes it.
    injectSaveMeasurementUseCase(instance, saveMeasurementUseCaseProvider.get());
  }

  public static void injectSaveMeasurementUseCase(ServiceActivity instance,
      SaveMeasurementUseCase saveMeasurementUseCase) {
    instance.saveMeasurementUseCase = saveMeasurementUseCase;
  }
}
