/*
 * Declares the Dagger hook that injects dependencies into a MainActivity instance.
 */
package com.example.clever_2;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
