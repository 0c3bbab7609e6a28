/*
 * Supplies TagDraftRepository from a Context. get() reads the Context from contextProvider and
 * hands it to the static provideTagDraftRepository, which delegates to RepositoryModule's single
 * instance and rejects a null result. create only stores the provider for later get() calls.
 */
package com.example.clever_2.di;

import android.content.Context;
import com.example.clever_2.core.model.repository.TagDraftRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls RepositoryModule.provideTagDraftRepository with what the providers give; a null result fails at once.
 */
public final class RepositoryModule_ProvideTagDraftRepositoryFactory implements Factory<TagDraftRepository> {
  private final Provider<Context> contextProvider;

  public RepositoryModule_ProvideTagDraftRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TagDraftRepository get() {
    // The module is called on every get(), as this class holds no repository of its own.
    return provideTagDraftRepository(contextProvider.get());
  }

  public static RepositoryModule_ProvideTagDraftRepositoryFactory create(Provider<Context> contextProvider) {
    return new RepositoryModule_ProvideTagDraftRepositoryFactory(contextProvider);
  }

  public static TagDraftRepository provideTagDraftRepository(Context context) {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideTagDraftRepository(context));
  }
}
