/*
 * Declares the Dagger hook that injects dependencies into a KleverApplication instance.
 */
package com.example.clever_2;

public interface KleverApplication_GeneratedInjector {
  void injectKleverApplication(KleverApplication kleverApplication);
}
