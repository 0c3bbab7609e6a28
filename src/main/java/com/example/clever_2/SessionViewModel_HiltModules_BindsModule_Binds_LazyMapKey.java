package com.example.clever_2;

public final class SessionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps the key class referenced next to its name.
  static SessionViewModel keepFieldType;

  /**
   * Must equal SessionViewModel's fully qualified name; renaming or moving the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.example.clever_2.SessionViewModel";
}
