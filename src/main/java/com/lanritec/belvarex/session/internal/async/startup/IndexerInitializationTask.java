/*
 * Loads data models for the indexer. It fetches every model page from the database data model
 * facade and passes that same list to the data model updater. Both collaborators come from a
 * ModulesBridge supplier that is called again for each of the two steps. Any exception from
 * fetching or loading is caught and logged inside runTask, so it does not reach the caller.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.List;
import java.util.function.Supplier;

public class IndexerInitializationTask extends StartupTask
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper LOG = new LogHelper(IndexerInitializationTask.class);

  /**
   * The default constructor passes PRModulesProvider::get, so the bridge is looked up when the
   * task runs, not when it is built.
   */
  private final Supplier<ModulesBridge> modulesBridgeSupplier;

  public IndexerInitializationTask()
  {
    this(PRModulesProvider::get);
  }

  @VisibleForTesting
  IndexerInitializationTask(Supplier<ModulesBridge> modulesBridgeSupplier)
  {
    mAction = IStartupTask.ACTION.INITIALIZE_INDEXER;
    this.modulesBridgeSupplier = modulesBridgeSupplier;
  }

  @Override
  public void runTask()
  {
    try
    {
      LOG.info("[Indexer] Loading data models in node - starting");

      loadDataModels();

      LOG.info("[Indexer] Loading data models in node - done");
    }
    catch (Exception e)
    {
      // Catching Exception here means a failed load leaves whatever the updater already holds and
      // only writes an error log line.
      LOG.error(e, "[Indexer] Failed to load data models in node");
    }
  }

  private void loadDataModels()
  {
    // The fetched list goes to the updater unchanged; afterwards only its size is used, for the
    // debug line.
    List<ClipboardPage> dataModels = getDataModelPages();

    updateDataModels(dataModels);

    // The size message is built only when debug logging is on.
    if (LOG.isDebugEnabled())
    {
      LOG.debug("[Indexer] Number of loaded data models in node: " + dataModels.size());
    }
  }

  private List<ClipboardPage> getDataModelPages()
  {
    return modulesBridgeSupplier.get().getDatabaseDataModelFacade().fetchAllModelPages();
  }

  private void updateDataModels(List<ClipboardPage> publishedDataModels)
  {
    modulesBridgeSupplier.get().getDataModelUpdater().loadDataModels(publishedDataModels);
  }
}
