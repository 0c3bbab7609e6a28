/*
 * Supplies AppDatabase for the dependency graph. get() asks contextProvider for a Context and
 * passes it to the static provideAppDatabase, which calls DatabaseModule's single instance and
 * checks the result for null. create builds the factory from a provider.
 */
package com.example.clever_2.di;

import android.content.Context;
import com.example.clever_2.core.database.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls DatabaseModule.provideAppDatabase with what the providers give; a null result fails at once.
 */
public final class DatabaseModule_ProvideAppDatabaseFactory implements Factory<AppDatabase> {
  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideAppDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppDatabase get() {
    // Keeps no instance of its own, so each call reaches the module again.
    return provideAppDatabase(contextProvider.get());
  }

  public static DatabaseModule_ProvideAppDatabaseFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideAppDatabaseFactory(contextProvider);
  }

  public static AppDatabase provideAppDatabase(Context context) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideAppDatabase(context));
  }
}
