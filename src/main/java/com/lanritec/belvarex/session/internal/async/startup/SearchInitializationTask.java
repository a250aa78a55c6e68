/*
 * Configures full-text search on this node by initializing the search connectors for the node
 * singleton, then branching on which search capability is activated. With the first capability it
 * only logs a migration notice. With the second it checks whether the search cluster admin reports
 * ready and logs success or error. With neither it does nothing more.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.belvarex.search.external.PRSearchProvider;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

public class SearchInitializationTask extends StartupTask {

  private static final String VERSION =
      ModuleVersion.register("$Id: SearchInitializationTask.java 174982 2016-02-09 11:31:57Z DevUser $");
  private static final LogHelper oLog = new LogHelper(SearchInitializationTask.class);

  public SearchInitializationTask() {
    super();
    mAction = IStartupTask.ACTION.INITIALIZE_SEARCH;
  }

  @Override
  public void runTask() {

    PRSearchProvider search = PREngineProvider.getSearch();

    oLog.infoForced("Configuring full-text-search functionality.");

    // initialize search connectors
    search.initializeFTS(PRNodeImpl.getInstance());

    // The capabilities are tested in order, so if both are activated only the migration notice is
    // logged and the cluster check is skipped.
    if (search.getSearchCapabilities().isActivated(SearchCapability.LUCENE_INITIALIZE_SEARCH)) {
      oLog.infoForced(
          "This system is configured to use deprecated Search functionality. Please " +
              "migrate to the enhanced capabilities. See "
              + "https://docs.example/documents/upgrade-guide " + "for details");
    } else if (search.getSearchCapabilities().isActivated(SearchCapability.ES_INITIALIZE_SEARCH)) {

      // Check the cluster state
      checkClusterState(search);
    }

  }

  private void checkClusterState(PRSearchProvider search) {

    // A cluster that is not ready is only logged as an error and nothing is thrown, so the startup
    // task still finishes as successful.
    if (!search.getClusterAdmin().isReady()) {
      oLog.error("Finished configuration of node for full-text search, with errors.");
      return;
    }
    oLog.infoForced("Finished configuration of node for full-text search, with no errors.");
  }

}
