/*
 * Registers NotebookViewModel in Hilt's view model maps under its class key. KeyModule puts true
 * into the key set so the class counts as a Hilt view model. BindsModule maps the same key to the
 * NotebookViewModel instance, typed as ViewModel.
 */
package com.example.clever_2;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NotebookViewModel_HiltModules {
  private NotebookViewModel_HiltModules() {}

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(NotebookViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(NotebookViewModel.class)
    public abstract ViewModel binds(NotebookViewModel vm);
  }
}
