/*
 * Supplies SettingsRepository from a Context. get() fetches the Context from contextProvider, and
 * the static provideSettingsRepository passes it to RepositoryModule's single instance, failing at
 * once if null comes back. create wraps the provider; the static method can be called directly
 * with a Context.
 */
package com.example.clever_2.di;

import android.content.Context;
import com.example.clever_2.core.model.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls RepositoryModule.provideSettingsRepository with what the providers give; a null result fails at once.
 */
public final class RepositoryModule_ProvideSettingsRepositoryFactory implements Factory<SettingsRepository> {
  private final Provider<Context> contextProvider;

  public RepositoryModule_ProvideSettingsRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SettingsRepository get() {
    // Each get() fetches a Context and builds through the module again; nothing is cached here.
    return provideSettingsRepository(contextProvider.get());
  }

  public static RepositoryModule_ProvideSettingsRepositoryFactory create(Provider<Context> contextProvider) {
    return new RepositoryModule_ProvideSettingsRepositoryFactory(contextProvider);
  }

  public static SettingsRepository provideSettingsRepository(Context context) {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideSettingsRepository(context));
  }
}
