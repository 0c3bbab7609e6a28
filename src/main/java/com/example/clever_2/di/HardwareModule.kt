/*
 * Hilt module that registers the Bluetooth signal-strength manager and the verification manager as
 * application-wide singletons, both built from the application context, so every injection point
 * shares one instance of each.
 */
package com.example.clever_2.di

import android.content.Context

import com.example.clever_2.BluetoothRssiManager
import com.example.clever_2.VerificationManager

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object HardwareModule {

    /**
     * Hilt caches the first instance, so its three-argument callback is fixed for the app's
     * lifetime.
     */
    @Provides
    @Singleton
    fun provideRssiManager(
        @ApplicationContext ctx: Context
    ): BluetoothRssiManager {
        // No-op callback: the provided manager ignores its updates
        return BluetoothRssiManager(ctx) { _, _, _ ->
        }
    }

    @Provides
    @Singleton
    fun provideVerificationManager(
        @ApplicationContext ctx: Context
    ): VerificationManager {
        return VerificationManager(ctx)
    }
}
