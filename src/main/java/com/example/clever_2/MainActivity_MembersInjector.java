/*
 * Fills the two injected fields of an already created MainActivity: the database and the tag draft
 * repository. injectMembers asks each stored provider for a value, database first, and hands it to
 * the matching static setter; either setter can also be called alone with a ready value.
 */
package com.example.clever_2;

import com.example.clever_2.core.database.AppDatabase;
import com.example.clever_2.core.model.repository.TagDraftRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AppDatabase> dbProvider;

  private final Provider<TagDraftRepository> tagDraftRepositoryProvider;

  public MainActivity_MembersInjector(Provider<AppDatabase> dbProvider,
      Provider<TagDraftRepository> tagDraftRepositoryProvider) {
    this.dbProvider = dbProvider;
    this.tagDraftRepositoryProvider = tagDraftRepositoryProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<AppDatabase> dbProvider,
      Provider<TagDraftRepository> tagDraftRepositoryProvider) {
    return new MainActivity_MembersInjector(dbProvider, tagDraftRepositoryProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The providers are asked again on each call, so two activities share one database only if its
    // provider returns the same instance.
    injectDb(instance, dbProvider.get());
    injectTagDraftRepository(instance, tagDraftRepositoryProvider.get());
  }

  public static void injectDb(MainActivity instance, AppDatabase db) {
    instance.db = db;
  }

  public static void injectTagDraftRepository(MainActivity instance,
      TagDraftRepository tagDraftRepository) {
    instance.tagDraftRepository = tagDraftRepository;
  }
}
