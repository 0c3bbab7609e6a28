/*
 * Supplies VerificationManager from a Context. Each get() fetches the Context from ctxProvider,
 * then the static provideVerificationManager forwards it to HardwareModule's single instance and
 * fails if that returns null. create only wraps the provider; nothing is built until get() is
 * called.
 */
package com.example.clever_2.di;

import android.content.Context;
import com.example.clever_2.VerificationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls HardwareModule.provideVerificationManager with what the providers give; a null result fails at once.
 */
public final class HardwareModule_ProvideVerificationManagerFactory implements Factory<VerificationManager> {
  private final Provider<Context> ctxProvider;

  public HardwareModule_ProvideVerificationManagerFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public VerificationManager get() {
    // No result is cached here, so each get() yields whatever the module returns for that call.
    return provideVerificationManager(ctxProvider.get());
  }

  public static HardwareModule_ProvideVerificationManagerFactory create(Provider<Context> ctxProvider) {
    return new HardwareModule_ProvideVerificationManagerFactory(ctxProvider);
  }

  public static VerificationManager provideVerificationManager(Context ctx) {
    return Preconditions.checkNotNullFromProvides(HardwareModule.INSTANCE.provideVerificationManager(ctx));
  }
}
