/*
 * Holds the CalculatedMetricsViewModel class name used by the key module's lazy class key.
 */
package com.example.clever_2;

public final class CalculatedMetricsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CalculatedMetricsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.example.clever_2.CalculatedMetricsViewModel";
}
