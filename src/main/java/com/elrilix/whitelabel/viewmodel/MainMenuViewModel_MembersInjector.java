/*
 * Fills the injectable fields of a MainMenuViewModel that has already been constructed. The five
 * providers are captured once, through create or the constructor, and injectMembers later pulls
 * one value from each and writes it into the instance. The sync manager, service and metadata
 * helper are set through the static helpers of CheckUpdatesViewModel_MembersInjector, while config
 * and analytics use this class's own static setters.
 */
package com.elrilix.whitelabel.viewmodel;

import com.elrilix.whitelabel.analytics.Analytics;
import com.elrilix.whitelabel.db.DbMetadataHelper;
import com.elrilix.whitelabel.network.NetworkService;
import com.elrilix.whitelabel.syncmanager.SyncManager;
import com.elrilix.whitelabel.util.Config;
import com.elrilix.whitelabel.viewmodel.update.CheckUpdatesViewModel_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainMenuViewModel_MembersInjector implements MembersInjector<MainMenuViewModel> {
  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<NetworkService> serviceProvider;

  private final Provider<DbMetadataHelper> dbMetadataProvider;

  private final Provider<Config> configProvider;

  private final Provider<Analytics> analyticsProvider;

  public MainMenuViewModel_MembersInjector(Provider<SyncManager> syncManagerProvider,
      Provider<NetworkService> serviceProvider, Provider<DbMetadataHelper> dbMetadataProvider,
      Provider<Config> configProvider, Provider<Analytics> analyticsProvider) {
    this.syncManagerProvider = syncManagerProvider;
    this.serviceProvider = serviceProvider;
    this.dbMetadataProvider = dbMetadataProvider;
    this.configProvider = configProvider;
    this.analyticsProvider = analyticsProvider;
  }

  /**
   * Only stores the five providers; none is resolved until injectMembers runs.
   */
  public static MembersInjector<MainMenuViewModel> create(
      Provider<SyncManager> syncManagerProvider, Provider<NetworkService> serviceProvider,
      Provider<DbMetadataHelper> dbMetadataProvider, Provider<Config> configProvider,
      Provider<Analytics> analyticsProvider) {
    return new MainMenuViewModel_MembersInjector(syncManagerProvider, serviceProvider, dbMetadataProvider, configProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(MainMenuViewModel instance) {
    // Each provider is queried once per injectMembers call, so injecting two view models asks
    // every provider twice and may yield different objects if a provider is unscoped.
    CheckUpdatesViewModel_MembersInjector.injectSyncManager(instance, syncManagerProvider.get());
    CheckUpdatesViewModel_MembersInjector.injectService(instance, serviceProvider.get());
    CheckUpdatesViewModel_MembersInjector.injectDbMetadata(instance, dbMetadataProvider.get());
    injectConfig(instance, configProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
  }

  /**
   * Plain field assignment with no check, so a null config is stored as given; being static, it
   * can set the field without an injector instance.
   */
  public static void injectConfig(MainMenuViewModel instance, Config config) {
    instance.config = config;
  }

  public static void injectAnalytics(MainMenuViewModel instance, Analytics analytics) {
    instance.analytics = analytics;
  }
}
