package com.example.clever_2.di

import android.content.Context

import com.example.clever_2.core.database.AppDatabase
import com.example.clever_2.core.database.MeasurementDao

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * The same instance that TagSettingsActivity opens through getDatabase, so a tag edit there
     * reaches the flows observed through the graph.
     */
    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase =
        AppDatabase.getDatabase(context)

    @Provides
    fun provideMeasurementDao(database: AppDatabase): MeasurementDao = database.measurementDao()
}
