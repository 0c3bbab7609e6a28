package com.example.clever_2;

public final class MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Keeps the key class referenced next to its name.
  static MainViewModel keepFieldType;

  /**
   * Must equal MainViewModel's fully qualified name; renaming or moving the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.example.clever_2.MainViewModel";
}
