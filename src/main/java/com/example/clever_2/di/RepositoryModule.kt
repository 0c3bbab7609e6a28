/*
 * Hilt module that binds each repository interface to one process-wide implementation. Most are
 * built from the application context. The notebook repository is built from an AppDatabase that
 * the dependency graph must supply. Analytics is bound to an implementation that Hilt constructs
 * on its own.
 */
package com.example.clever_2.di

import android.content.Context

import com.example.clever_2.core.data.repository.AnalyticsRepositoryImpl
import com.example.clever_2.core.data.repository.KnownDeviceRepositoryImpl
import com.example.clever_2.core.data.repository.NotebookEntriesRepositoryImpl
import com.example.clever_2.core.data.repository.NotebookRepositoryImpl
import com.example.clever_2.core.data.repository.SettingsRepositoryImpl
import com.example.clever_2.core.data.repository.TagDraftRepositoryImpl
import com.example.clever_2.core.database.AppDatabase
import com.example.clever_2.core.model.SettingsRepository
import com.example.clever_2.core.model.repository.AnalyticsRepository
import com.example.clever_2.core.model.repository.KnownDeviceRepository
import com.example.clever_2.core.model.repository.NotebookEntriesRepository
import com.example.clever_2.core.model.repository.NotebookRepository
import com.example.clever_2.core.model.repository.TagDraftRepository

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule {

    /**
     * The application context outlives every Activity, so these singletons never hold a screen
     * that has been destroyed.
     */
    @Provides
    @Singleton
    fun provideKnownDeviceRepository(
        @ApplicationContext context: Context
    ): KnownDeviceRepository {
        return KnownDeviceRepositoryImpl(context)
    }

    /**
     * This is the only repository here that depends on AppDatabase, so the graph fails to compile
     * unless some module provides that type.
     */
    @Provides
    @Singleton
    fun provideNotebookRepository(database: AppDatabase): NotebookRepository {
        return NotebookRepositoryImpl(database)
    }

    @Provides
    @Singleton
    fun provideNotebookEntriesRepository(
        @ApplicationContext context: Context
    ): NotebookEntriesRepository {
        return NotebookEntriesRepositoryImpl(context)
    }

    @Provides
    @Singleton
    fun provideTagDraftRepository(
        @ApplicationContext context: Context
    ): TagDraftRepository {
        return TagDraftRepositoryImpl(context)
    }

    @Provides
    @Singleton
    fun provideSettingsRepository(
        @ApplicationContext context: Context
    ): SettingsRepository {
        // Any other code that reads these settings must use the same preference file name, or it
        // sees a separate store. MODE_PRIVATE keeps the file readable only by this app.
        val prefs = context.getSharedPreferences("KleverSmartPro", Context.MODE_PRIVATE)
        return SettingsRepositoryImpl(prefs)
    }

    @Provides
    @Singleton
    fun provideAnalyticsRepository(
        impl: AnalyticsRepositoryImpl
    ): AnalyticsRepository {
        return impl
    }
}
