/*
 * Declares the Dagger hook that injects dependencies into an AnalyticsActivity instance.
 */
package com.example.clever_2;

public interface AnalyticsActivity_GeneratedInjector {
  void injectAnalyticsActivity(AnalyticsActivity analyticsActivity);
}
