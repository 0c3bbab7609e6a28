/*
 * Supplies BluetoothRssiManager. get() takes a Context from ctxProvider and passes it to the
 * static provideRssiManager, which calls HardwareModule's single instance and rejects a null
 * result. create wraps a provider in a new factory, and the static method can also be called
 * directly with a Context.
 */
package com.example.clever_2.di;

import android.content.Context;
import com.example.clever_2.BluetoothRssiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls HardwareModule.provideRssiManager with what the providers give; a null result fails at once.
 */
public final class HardwareModule_ProvideRssiManagerFactory implements Factory<BluetoothRssiManager> {
  private final Provider<Context> ctxProvider;

  public HardwareModule_ProvideRssiManagerFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public BluetoothRssiManager get() {
    // A fresh Context is requested and the module called on every get().
    return provideRssiManager(ctxProvider.get());
  }

  public static HardwareModule_ProvideRssiManagerFactory create(Provider<Context> ctxProvider) {
    return new HardwareModule_ProvideRssiManagerFactory(ctxProvider);
  }

  public static BluetoothRssiManager provideRssiManager(Context ctx) {
    return Preconditions.checkNotNullFromProvides(HardwareModule.INSTANCE.provideRssiManager(ctx));
  }
}
