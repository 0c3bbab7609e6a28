/*
 * Holds the AnalyticsViewModel class name used by the binds module's lazy class key.
 */
package com.example.clever_2;

public final class AnalyticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AnalyticsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.example.clever_2.AnalyticsViewModel";
}
