package com.example.clever_2;

public final class NotebookViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Keeps the key class referenced next to its name.
  static NotebookViewModel keepFieldType;

  /**
   * Must equal NotebookViewModel's fully qualified name; renaming or moving the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.example.clever_2.NotebookViewModel";
}
