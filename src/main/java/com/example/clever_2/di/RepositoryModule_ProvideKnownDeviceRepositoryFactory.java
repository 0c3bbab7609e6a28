/*
 * Supplies KnownDeviceRepository from a Context. get() takes the Context from contextProvider and
 * passes it to the static provideKnownDeviceRepository, which calls RepositoryModule's single
 * instance and throws if the module returns null. create builds the factory from the provider; the
 * static method serves callers that already hold a Context.
 */
package com.example.clever_2.di;

import android.content.Context;
import com.example.clever_2.core.model.repository.KnownDeviceRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls RepositoryModule.provideKnownDeviceRepository with what the providers give; a null result fails at once.
 */
public final class RepositoryModule_ProvideKnownDeviceRepositoryFactory implements Factory<KnownDeviceRepository> {
  private final Provider<Context> contextProvider;

  public RepositoryModule_ProvideKnownDeviceRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public KnownDeviceRepository get() {
    // Each call fetches the Context and calls the module anew; this class keeps no repository.
    return provideKnownDeviceRepository(contextProvider.get());
  }

  public static RepositoryModule_ProvideKnownDeviceRepositoryFactory create(Provider<Context> contextProvider) {
    return new RepositoryModule_ProvideKnownDeviceRepositoryFactory(contextProvider);
  }

  public static KnownDeviceRepository provideKnownDeviceRepository(Context context) {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideKnownDeviceRepository(context));
  }
}
