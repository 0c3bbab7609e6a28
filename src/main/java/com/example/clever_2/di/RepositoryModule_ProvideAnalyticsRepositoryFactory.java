/*
 * Supplies the AnalyticsRepository type from an AnalyticsRepositoryImpl. get() takes the
 * implementation from implProvider and passes it to the static provideAnalyticsRepository, which
 * hands it to RepositoryModule's single instance and checks the returned repository for null.
 * Callers that ask for AnalyticsRepository thus depend on how implProvider builds the
 * implementation.
 */
package com.example.clever_2.di;

import com.example.clever_2.core.data.repository.AnalyticsRepositoryImpl;
import com.example.clever_2.core.model.repository.AnalyticsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls RepositoryModule.provideAnalyticsRepository with what the providers give; a null result fails at once.
 */
public final class RepositoryModule_ProvideAnalyticsRepositoryFactory implements Factory<AnalyticsRepository> {
  private final Provider<AnalyticsRepositoryImpl> implProvider;

  public RepositoryModule_ProvideAnalyticsRepositoryFactory(Provider<AnalyticsRepositoryImpl> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public AnalyticsRepository get() {
    // The implementation is requested before the module runs, so a failure while building it
    // surfaces here.
    return provideAnalyticsRepository(implProvider.get());
  }

  public static RepositoryModule_ProvideAnalyticsRepositoryFactory create(Provider<AnalyticsRepositoryImpl> implProvider) {
    return new RepositoryModule_ProvideAnalyticsRepositoryFactory(implProvider);
  }

  public static AnalyticsRepository provideAnalyticsRepository(AnalyticsRepositoryImpl impl) {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideAnalyticsRepository(impl));
  }
}
