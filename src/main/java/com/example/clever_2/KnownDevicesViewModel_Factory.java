/*
 * Supplies KnownDevicesViewModel to Dagger. The view model takes no dependencies, so get simply
 * calls newInstance, which constructs a new instance each time.
 */
package com.example.clever_2;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KnownDevicesViewModel_Factory implements Factory<KnownDevicesViewModel> {
  @Override
  public KnownDevicesViewModel get() {
    return newInstance();
  }

  public static KnownDevicesViewModel_Factory create() {
    // The factory holds no state, so one lazily created instance is shared.
    return InstanceHolder.INSTANCE;
  }

  public static KnownDevicesViewModel newInstance() {
    return new KnownDevicesViewModel();
  }

  private static final class InstanceHolder {
    static final KnownDevicesViewModel_Factory INSTANCE = new KnownDevicesViewModel_Factory();
  }
}
