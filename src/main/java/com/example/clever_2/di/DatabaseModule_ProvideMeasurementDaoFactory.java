/*
 * Supplies MeasurementDao by chaining two steps. get() first obtains an AppDatabase from
 * databaseProvider, then the static provideMeasurementDao hands it to DatabaseModule, which
 * returns database.measurementDao(), and the result is checked for null. create builds the factory
 * from the database provider.
 */
package com.example.clever_2.di;

import com.example.clever_2.core.database.AppDatabase;
import com.example.clever_2.core.database.MeasurementDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls DatabaseModule.provideMeasurementDao with what the providers give; a null result fails at once.
 */
public final class DatabaseModule_ProvideMeasurementDaoFactory implements Factory<MeasurementDao> {
  private final Provider<AppDatabase> databaseProvider;

  public DatabaseModule_ProvideMeasurementDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MeasurementDao get() {
    // The DAO comes from whichever AppDatabase the provider returns, so that provider's scope
    // decides which database the DAO uses.
    return provideMeasurementDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideMeasurementDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new DatabaseModule_ProvideMeasurementDaoFactory(databaseProvider);
  }

  public static MeasurementDao provideMeasurementDao(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMeasurementDao(database));
  }
}
