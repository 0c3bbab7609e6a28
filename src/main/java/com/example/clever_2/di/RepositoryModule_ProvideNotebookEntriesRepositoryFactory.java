/*
 * Supplies NotebookEntriesRepository built from a Context. Each get() reads the Context from
 * contextProvider and hands it to the static provideNotebookEntriesRepository, which delegates to
 * RepositoryModule's single instance and turns a null result into an immediate failure. create
 * only stores the provider, so nothing is built until get() is called.
 */
package com.example.clever_2.di;

import android.content.Context;
import com.example.clever_2.core.model.repository.NotebookEntriesRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls RepositoryModule.provideNotebookEntriesRepository with what the providers give; a null result fails at once.
 */
public final class RepositoryModule_ProvideNotebookEntriesRepositoryFactory implements Factory<NotebookEntriesRepository> {
  private final Provider<Context> contextProvider;

  public RepositoryModule_ProvideNotebookEntriesRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotebookEntriesRepository get() {
    // No repository is kept, so repeated calls each reach the module.
    return provideNotebookEntriesRepository(contextProvider.get());
  }

  public static RepositoryModule_ProvideNotebookEntriesRepositoryFactory create(Provider<Context> contextProvider) {
    return new RepositoryModule_ProvideNotebookEntriesRepositoryFactory(contextProvider);
  }

  public static NotebookEntriesRepository provideNotebookEntriesRepository(Context context) {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideNotebookEntriesRepository(context));
  }
}
