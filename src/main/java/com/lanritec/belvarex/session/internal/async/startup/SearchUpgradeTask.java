/*
 * Enables search upgrade handling at startup by fetching the SearchUpgradeAPI from the modules
 * bridge and calling enableUpgrade.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchUpgradeAPI;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.function.Supplier;

public class SearchUpgradeTask extends StartupTask {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Read only when the task runs, not at construction, so the bridge used is whatever the supplier
   * returns at that moment.
   */
  private final Supplier<ModulesBridge> modulesBridgeSupplier;

  public SearchUpgradeTask() {
    this(PRModulesProvider::get);
  }

  @VisibleForTesting
  SearchUpgradeTask(Supplier<ModulesBridge> modulesBridgeSupplier) {
    super();
    this.modulesBridgeSupplier = modulesBridgeSupplier;
    mAction = IStartupTask.ACTION.INITIALIZE_SEARCH_UPGRADE;
  }

  @Override
  public void runTask() {
    ModulesBridge modulesBridge = modulesBridgeSupplier.get();

    SearchUpgradeAPI upgradeAPI = modulesBridge.getSearchUpgradeAPI();
    upgradeAPI.enableUpgrade();
  }
}
