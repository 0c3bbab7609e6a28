/*
 * Registers CalculatedMetricsViewModel with Hilt through two modules: one maps its instance, and
 * the other adds its class key to the key set.
 */
package com.example.clever_2;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CalculatedMetricsViewModel_HiltModules {
  private CalculatedMetricsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Exposes the injected view model as a ViewModel under its lazy class key.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(CalculatedMetricsViewModel.class)
    public abstract ViewModel binds(CalculatedMetricsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value true only marks the key as present.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(CalculatedMetricsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
