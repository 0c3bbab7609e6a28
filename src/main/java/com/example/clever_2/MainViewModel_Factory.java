/*
 * Builds MainViewModel instances from twelve providers, one for each constructor parameter,
 * covering known devices, notebook entries, active tag configurations, measurement saving, tag
 * drafts, settings, signal strength and verification. create only wraps the providers in a
 * factory. Each get call resolves every provider and passes the values to newInstance, which calls
 * the MainViewModel constructor in one fixed order. newInstance can also be called directly with
 * ready values, bypassing the providers.
 */
package com.example.clever_2;

import com.example.clever_2.core.domain.usecase.GetActiveTagConfigurationsUseCase;
import com.example.clever_2.core.domain.usecase.GetKnownDevicesUseCase;
import com.example.clever_2.core.domain.usecase.LoadNotebookEntriesUseCase;
import com.example.clever_2.core.domain.usecase.ObserveActiveTagConfigurationsUseCase;
import com.example.clever_2.core.domain.usecase.SaveKnownDevicesUseCase;
import com.example.clever_2.core.domain.usecase.SaveMeasurementUseCase;
import com.example.clever_2.core.domain.usecase.SaveNotebookEntriesUseCase;
import com.example.clever_2.core.domain.usecase.UpsertKnownDeviceUseCase;
import com.example.clever_2.core.model.SettingsRepository;
import com.example.clever_2.core.model.repository.TagDraftRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  /**
   * The twelve provider fields map one-to-one onto the MainViewModel constructor parameters. They
   * are final and set only in the constructor, so a factory always resolves the same providers.
   */
  private final Provider<GetKnownDevicesUseCase> getKnownDevicesUseCaseProvider;

  private final Provider<SaveKnownDevicesUseCase> saveKnownDevicesUseCaseProvider;

  private final Provider<UpsertKnownDeviceUseCase> upsertKnownDeviceUseCaseProvider;

  private final Provider<LoadNotebookEntriesUseCase> loadNotebookEntriesUseCaseProvider;

  private final Provider<SaveNotebookEntriesUseCase> saveNotebookEntriesUseCaseProvider;

  private final Provider<GetActiveTagConfigurationsUseCase> getActiveTagConfigurationsUseCaseProvider;

  private final Provider<ObserveActiveTagConfigurationsUseCase> observeActiveTagConfigurationsUseCaseProvider;

  private final Provider<SaveMeasurementUseCase> saveMeasurementUseCaseProvider;

  private final Provider<TagDraftRepository> tagDraftRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<BluetoothRssiManager> rssiManagerProvider;

  private final Provider<VerificationManager> verificationManagerProvider;

  /**
   * Only stores the providers and resolves none of them, so building the factory never triggers
   * work in a dependency. Each parameter has its own type, so swapping two arguments here, in
   * create or in newInstance fails to compile instead of wiring the wrong dependency.
   */
  public MainViewModel_Factory(Provider<GetKnownDevicesUseCase> getKnownDevicesUseCaseProvider,
      Provider<SaveKnownDevicesUseCase> saveKnownDevicesUseCaseProvider,
      Provider<UpsertKnownDeviceUseCase> upsertKnownDeviceUseCaseProvider,
      Provider<LoadNotebookEntriesUseCase> loadNotebookEntriesUseCaseProvider,
      Provider<SaveNotebookEntriesUseCase> saveNotebookEntriesUseCaseProvider,
      Provider<GetActiveTagConfigurationsUseCase> getActiveTagConfigurationsUseCaseProvider,
      Provider<ObserveActiveTagConfigurationsUseCase> observeActiveTagConfigurationsUseCaseProvider,
      Provider<SaveMeasurementUseCase> saveMeasurementUseCaseProvider,
      Provider<TagDraftRepository> tagDraftRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<BluetoothRssiManager> rssiManagerProvider,
      Provider<VerificationManager> verificationManagerProvider) {
    this.getKnownDevicesUseCaseProvider = getKnownDevicesUseCaseProvider;
    this.saveKnownDevicesUseCaseProvider = saveKnownDevicesUseCaseProvider;
    this.upsertKnownDeviceUseCaseProvider = upsertKnownDeviceUseCaseProvider;
    this.loadNotebookEntriesUseCaseProvider = loadNotebookEntriesUseCaseProvider;
    this.saveNotebookEntriesUseCaseProvider = saveNotebookEntriesUseCaseProvider;
    this.getActiveTagConfigurationsUseCaseProvider = getActiveTagConfigurationsUseCaseProvider;
    this.observeActiveTagConfigurationsUseCaseProvider = observeActiveTagConfigurationsUseCaseProvider;
    this.saveMeasurementUseCaseProvider = saveMeasurementUseCaseProvider;
    this.tagDraftRepositoryProvider = tagDraftRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.rssiManagerProvider = rssiManagerProvider;
    this.verificationManagerProvider = verificationManagerProvider;
  }

  @Override
  public MainViewModel get() {
    // Resolves all twelve providers left to right on every call and builds a new MainViewModel
    // each time. A provider that throws stops the build before the constructor runs. Whether
    // dependencies are shared between view models depends on the providers, not on this factory.
    return newInstance(getKnownDevicesUseCaseProvider.get(), saveKnownDevicesUseCaseProvider.get(), upsertKnownDeviceUseCaseProvider.get(), loadNotebookEntriesUseCaseProvider.get(), saveNotebookEntriesUseCaseProvider.get(), getActiveTagConfigurationsUseCaseProvider.get(), observeActiveTagConfigurationsUseCaseProvider.get(), saveMeasurementUseCaseProvider.get(), tagDraftRepositoryProvider.get(), settingsRepositoryProvider.get(), rssiManagerProvider.get(), verificationManagerProvider.get());
  }

  /**
   * Static entry point that only wraps the given providers in a new factory; nothing is resolved
   * until get is called.
   */
  public static MainViewModel_Factory create(
      Provider<GetKnownDevicesUseCase> getKnownDevicesUseCaseProvider,
      Provider<SaveKnownDevicesUseCase> saveKnownDevicesUseCaseProvider,
      Provider<UpsertKnownDeviceUseCase> upsertKnownDeviceUseCaseProvider,
      Provider<LoadNotebookEntriesUseCase> loadNotebookEntriesUseCaseProvider,
      Provider<SaveNotebookEntriesUseCase> saveNotebookEntriesUseCaseProvider,
      Provider<GetActiveTagConfigurationsUseCase> getActiveTagConfigurationsUseCaseProvider,
      Provider<ObserveActiveTagConfigurationsUseCase> observeActiveTagConfigurationsUseCaseProvider,
      Provider<SaveMeasurementUseCase> saveMeasurementUseCaseProvider,
      Provider<TagDraftRepository> tagDraftRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<BluetoothRssiManager> rssiManagerProvider,
      Provider<VerificationManager> verificationManagerProvider) {
    return new MainViewModel_Factory(getKnownDevicesUseCaseProvider, saveKnownDevicesUseCaseProvider, upsertKnownDeviceUseCaseProvider, loadNotebookEntriesUseCaseProvider, saveNotebookEntriesUseCaseProvider, getActiveTagConfigurationsUseCaseProvider, observeActiveTagConfigurationsUseCaseProvider, saveMeasurementUseCaseProvider, tagDraftRepositoryProvider, settingsRepositoryProvider, rssiManagerProvider, verificationManagerProvider);
  }

  /**
   * Lets a caller build the view model from values it already holds, with no providers involved.
   * get uses this same path, so the constructor call below is the only place where the argument
   * order must match MainViewModel.
   */
  public static MainViewModel newInstance(GetKnownDevicesUseCase getKnownDevicesUseCase,
      SaveKnownDevicesUseCase saveKnownDevicesUseCase,
      UpsertKnownDeviceUseCase upsertKnownDeviceUseCase,
      LoadNotebookEntriesUseCase loadNotebookEntriesUseCase,
      SaveNotebookEntriesUseCase saveNotebookEntriesUseCase,
      GetActiveTagConfigurationsUseCase getActiveTagConfigurationsUseCase,
      ObserveActiveTagConfigurationsUseCase observeActiveTagConfigurationsUseCase,
      SaveMeasurementUseCase saveMeasurementUseCase, TagDraftRepository tagDraftRepository,
      SettingsRepository settingsRepository, BluetoothRssiManager rssiManager,
      VerificationManager verificationManager) {
    // Arguments are passed on unchanged and no null check is made here, so any validation is left
    // to the MainViewModel constructor.
    return new MainViewModel(getKnownDevicesUseCase, saveKnownDevicesUseCase, upsertKnownDeviceUseCase, loadNotebookEntriesUseCase, saveNotebookEntriesUseCase, getActiveTagConfigurationsUseCase, observeActiveTagConfigurationsUseCase, saveMeasurementUseCase, tagDraftRepository, settingsRepository, rssiManager, verificationManager);
  }
}
