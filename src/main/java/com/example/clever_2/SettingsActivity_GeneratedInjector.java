/*
 * Declares the hook that injects fields into a SettingsActivity instance.
 */
package com.example.clever_2;

public interface SettingsActivity_GeneratedInjector {
  void injectSettingsActivity(SettingsActivity activity);
}
