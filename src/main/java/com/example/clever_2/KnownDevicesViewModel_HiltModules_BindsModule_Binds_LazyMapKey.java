/*
 * Holds the KnownDevicesViewModel class name used by the binds module's lazy class key.
 */
package com.example.clever_2;

public final class KnownDevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static KnownDevicesViewModel keepFieldType;

  public static String lazyClassKeyName = "com.example.clever_2.KnownDevicesViewModel";
}
