/*
 * Builds NotebookViewModel instances from four providers held as fields. On each call, get
 * resolves all four in field order and passes the values to newInstance, which calls the
 * NotebookViewModel constructor. create only wraps the providers. newInstance also serves callers
 * that already hold the four use cases.
 */
package com.example.clever_2;

import com.example.clever_2.core.domain.usecase.GetDemoNotebookEntriesUseCase;
import com.example.clever_2.core.domain.usecase.LoadNotebookEntriesUseCase;
import com.example.clever_2.core.domain.usecase.SaveNotebookEntriesUseCase;
import com.example.clever_2.core.domain.usecase.SyncNotebookToDatabaseUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NotebookViewModel_Factory implements Factory<NotebookViewModel> {
  private final Provider<LoadNotebookEntriesUseCase> loadNotebookEntriesProvider;

  private final Provider<SaveNotebookEntriesUseCase> saveNotebookEntriesProvider;

  private final Provider<SyncNotebookToDatabaseUseCase> syncNotebookToDatabaseUseCaseProvider;

  private final Provider<GetDemoNotebookEntriesUseCase> getDemoNotebookEntriesUseCaseProvider;

  /**
   * Only stores the providers; none is resolved until get runs, so building the factory cannot
   * fail on a dependency.
   */
  public NotebookViewModel_Factory(
      Provider<LoadNotebookEntriesUseCase> loadNotebookEntriesProvider,
      Provider<SaveNotebookEntriesUseCase> saveNotebookEntriesProvider,
      Provider<SyncNotebookToDatabaseUseCase> syncNotebookToDatabaseUseCaseProvider,
      Provider<GetDemoNotebookEntriesUseCase> getDemoNotebookEntriesUseCaseProvider) {
    this.loadNotebookEntriesProvider = loadNotebookEntriesProvider;
    this.saveNotebookEntriesProvider = saveNotebookEntriesProvider;
    this.syncNotebookToDatabaseUseCaseProvider = syncNotebookToDatabaseUseCaseProvider;
    this.getDemoNotebookEntriesUseCaseProvider = getDemoNotebookEntriesUseCaseProvider;
  }

  @Override
  public NotebookViewModel get() {
    // Every call yields a fresh NotebookViewModel. Whether the four use cases are shared between
    // calls depends on how their providers scope them, not on this factory.
    return newInstance(loadNotebookEntriesProvider.get(), saveNotebookEntriesProvider.get(), syncNotebookToDatabaseUseCaseProvider.get(), getDemoNotebookEntriesUseCaseProvider.get());
  }

  public static NotebookViewModel_Factory create(
      Provider<LoadNotebookEntriesUseCase> loadNotebookEntriesProvider,
      Provider<SaveNotebookEntriesUseCase> saveNotebookEntriesProvider,
      Provider<SyncNotebookToDatabaseUseCase> syncNotebookToDatabaseUseCaseProvider,
      Provider<GetDemoNotebookEntriesUseCase> getDemoNotebookEntriesUseCaseProvider) {
    return new NotebookViewModel_Factory(loadNotebookEntriesProvider, saveNotebookEntriesProvider, syncNotebookToDatabaseUseCaseProvider, getDemoNotebookEntriesUseCaseProvider);
  }

  /**
   * Argument order follows the constructor: load, save, sync, then demo entries. All four types
   * differ, so swapping two of them fails to compile.
   */
  public static NotebookViewModel newInstance(LoadNotebookEntriesUseCase loadNotebookEntries,
      SaveNotebookEntriesUseCase saveNotebookEntries,
      SyncNotebookToDatabaseUseCase syncNotebookToDatabaseUseCase,
      GetDemoNotebookEntriesUseCase getDemoNotebookEntriesUseCase) {
    return new NotebookViewModel(loadNotebookEntries, saveNotebookEntries, syncNotebookToDatabaseUseCase, getDemoNotebookEntriesUseCase);
  }
}
