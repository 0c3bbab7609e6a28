/*
 * Gives Dagger the Boolean that SessionViewModel_HiltModules.KeyModule.provide() returns; get()
 * boxes it, and create() returns one shared factory.
 */
package com.example.clever_2;

import dagger.internal.Factory;

public final class SessionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SessionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SessionViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialised on first access, so INSTANCE is built lazily and only once.
   */
  private static final class InstanceHolder {
    static final SessionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SessionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
