/*
 * Declares the hook that injects fields into a ServiceActivity instance.
 */
package com.example.clever_2;

public interface ServiceActivity_GeneratedInjector {
  void injectServiceActivity(ServiceActivity activity);
}
