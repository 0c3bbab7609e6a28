/*
 * Supplies NotebookRepository from an AppDatabase rather than a Context. get() asks
 * databaseProvider for the database and passes it to the static provideNotebookRepository, which
 * forwards to RepositoryModule's single instance and checks the result for null. create builds the
 * factory around the database provider.
 */
package com.example.clever_2.di;

import com.example.clever_2.core.database.AppDatabase;
import com.example.clever_2.core.model.repository.NotebookRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls RepositoryModule.provideNotebookRepository with what the providers give; a null result fails at once.
 */
public final class RepositoryModule_ProvideNotebookRepositoryFactory implements Factory<NotebookRepository> {
  private final Provider<AppDatabase> databaseProvider;

  public RepositoryModule_ProvideNotebookRepositoryFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public NotebookRepository get() {
    // The repository works on whichever AppDatabase the provider returns for this call.
    return provideNotebookRepository(databaseProvider.get());
  }

  public static RepositoryModule_ProvideNotebookRepositoryFactory create(Provider<AppDatabase> databaseProvider) {
    return new RepositoryModule_ProvideNotebookRepositoryFactory(databaseProvider);
  }

  public static NotebookRepository provideNotebookRepository(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideNotebookRepository(database));
  }
}
