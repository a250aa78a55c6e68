/*
 * Decides search-node startup actions from stored product data and node state: whether a bootstrap
 * is needed, what index directory a node gets, and which search settings to force. The two upgrade
 * checks and the first-run check each call getPreviousVersion or the DAO, so every call re-reads
 * the product page. updateDASSOnBootStrap combines those checks to choose flags, then writes fixed
 * defaults.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.NodeState;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.DataAdminProductDAO;
import com.lanritec.platform.pegasearch.internal.util.IndexDirectoryUtils;

import java.util.Set;

public class SearchInitlizationUtils {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.SearchInitlizationUtils");

  /**
   * Starts as true and turns false once any node is an index node or is already in BOOTSTRAP
   * state. If it is not the first run and the explicit directory is the empty string, the result
   * is false without looking at the nodes. An empty node set that reaches the loop gives true.
   */
  public static boolean isBootstrapRequired(Set<FTSNode> nodes, String explicitIndexDirectory, boolean isFirstRunAfterInstall) {

    boolean isBootstrapRequired = true;
    // the explicitIndexDirectory is ignored on the first run after install
    if (isFirstRunAfterInstall || explicitIndexDirectory == null || !explicitIndexDirectory.isEmpty()) {
      for (FTSNode n : nodes) {
        if (n.isIndexNode() || n.getIndexerState() == NodeState.BOOTSTRAP) {
          isBootstrapRequired = false;
          break;
        }
      }
    } else {
      isBootstrapRequired = false;
    }
    return isBootstrapRequired;
  }

  /**
   * Returns true only when the node's index directory was cleared because its settings mark it as
   * a non-data node. A null nodeSettings leaves the node untouched and returns false.
   */
  public static boolean setIndexDirectoryFromSettings(FTSNode ftsNode, NodeSettings nodeSettings, Settings settings) {
    boolean isIndexNodeDeletion = false;
    if (nodeSettings != null) {
      String indexDirectory = nodeSettings.getIndexDirectory();
      if (!nodeSettings.isData()) {
        oLog.infoForced("FTS initialization: resetting FTS non-data node index directory to 'null'");
        indexDirectory = null;
        isIndexNodeDeletion = true;
      } else if (indexDirectory == null) {
        // A data node with no stored directory falls back to the default computed from the
        // settings, so a data node never ends up with a null directory here.
        indexDirectory = IndexDirectoryUtils.getDefaultIndexDirectory(settings);
        oLog.warn("FTS initialization: FTS data node index directory is empty, reading it from DSS '%s'",
            indexDirectory);
      }
      ftsNode.setIndexDirectory(indexDirectory);
    }
    return isIndexNodeDeletion;
  }



  /**
   * Reads the previous version from the product page and compares it with 7.1.6; returns true if the data comes from a lower
   * version.
   *
   * @param thread
   * @param dataAdminProductDAO
   * @return Upgrade / Migration status
   */
  public static boolean isUpgradeFrom716AndBelow(PRThread thread, DataAdminProductDAO dataAdminProductDAO) {

    String previousVersion = getPreviousVersion(thread, dataAdminProductDAO);

    boolean isUpgrade = false;
    // The versions are compared as strings, character by character, which orders correctly only
    // for fixed-width zero-padded values: "07-10-05" gives true, while "07-10-16" itself and
    // "07-11-01" give false. A null or empty previous version, including the "" returned when
    // there is no product page, counts as no upgrade.
    if (previousVersion != null && !previousVersion.isEmpty() && previousVersion.compareTo("07-10-16") < 0) {
      isUpgrade = true;
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("Is this an upgrade ? " + isUpgrade + ", Previous version: " + previousVersion);
    }

    return isUpgrade;
  }

  /**
   * Reads the previous version (pySetting) from the product page and returns true if it is above 07-10-14.
   *
   * @param thread
   * @param dataAdminProductDAO
   * @return Upgrade status
   */
  public static boolean isUpgradeFrom717OrHigher(PRThread thread, DataAdminProductDAO dataAdminProductDAO) {

    String previousVersion = getPreviousVersion(thread, dataAdminProductDAO);

    boolean isUpgradeFrom717AndAbove = false;
    // This is a strict string comparison, so "07-10-14" itself gives false and "07-10-20" gives
    // true. A null or empty previous version gives false.
    if (previousVersion != null && !previousVersion.isEmpty() && previousVersion.compareTo("07-10-14") > 0) {
      isUpgradeFrom717AndAbove = true;
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("Is this an upgrade from above 7.1.7 ? " + isUpgradeFrom717AndAbove + ", Previous version: "
          + previousVersion);
    }

    return isUpgradeFrom717AndAbove;
  }

  public static void updateDASSOnBootStrap(FTSSettings pegaSearchBundleInitializationSettings, PRThread thread, DataAdminProductDAO dataAdminProductDAO) {
    // Distributed mode and distributed indexing are always enabled here.
    pegaSearchBundleInitializationSettings.setDistributedMode(true);
    pegaSearchBundleInitializationSettings.setDistributedIndexMode(true);
    // The version flags are applied only on a first run. A fresh install with an empty pySetting
    // fails both version checks, so all three options are enabled. A previous version of
    // "07-10-05" enables only encryption, and "07-10-20" enables only distributed search mode.
    if (isFirstRunAfterInstall(thread, dataAdminProductDAO)) {
      boolean isUpgradeFrom716AndBelow = isUpgradeFrom716AndBelow(thread, dataAdminProductDAO);
      boolean isUpgradeFrom717OrHigher = isUpgradeFrom717OrHigher(thread, dataAdminProductDAO);

      if (!isUpgradeFrom716AndBelow) {
        pegaSearchBundleInitializationSettings.setDistributedSearchMode(true);
      }
      if (!isUpgradeFrom717OrHigher) {
        pegaSearchBundleInitializationSettings.setEncryptionForSearch(true);
      }
      if (!isUpgradeFrom716AndBelow && !isUpgradeFrom717OrHigher) {
        pegaSearchBundleInitializationSettings.setUseDataInstances(true);
      }
    }

    // Overwrite these attributes with their defaults.
    pegaSearchBundleInitializationSettings.setBatchWorkQueueSize(10000);
    pegaSearchBundleInitializationSettings.setBatchRequestBatchSize(100);
    pegaSearchBundleInitializationSettings.setAttachmentCharacterLimit(1048576);
    pegaSearchBundleInitializationSettings.setQueueMaxRecords(500);
    pegaSearchBundleInitializationSettings.setSearchTimeout(-1);

    // Client-server mode gets two batch workers and is marked as already bootstrapped. Every other
    // mode gets a single worker and leaves the bootstrap flag unchanged.
    if (!pegaSearchBundleInitializationSettings.isClientServerMode()) {
      pegaSearchBundleInitializationSettings.setBatchNumOfWorkers(1);
    } else {
      pegaSearchBundleInitializationSettings.setBatchNumOfWorkers(2);
      pegaSearchBundleInitializationSettings.setBootstrapPerformed(true);
    }
  }

  /**
   * Reads pyAccelStatus from the product page; anything other than "Forego" means a first run after install.
   *
   * @param thread
   * @param dataAdminProductDAO
   * @return fresh install status
   */
  public static boolean isFirstRunAfterInstall(PRThread thread, DataAdminProductDAO dataAdminProductDAO) {

    ClipboardPage productPage = dataAdminProductDAO.getProductPage(thread);

    boolean isFirstRunAfterInstall = false;
    if (productPage != null) {
      // A missing page gives false, but a page whose pyAccelStatus is null or any value other than
      // "Forego" (in any case) gives true, because equalsIgnoreCase returns false for null.
      isFirstRunAfterInstall = !"Forego".equalsIgnoreCase(
          productPage.getString("pyAccelStatus"));
    }

    return isFirstRunAfterInstall;
  }

  public static String getPreviousVersion(PRThread thread, DataAdminProductDAO dataAdminProductDAO) {
    ClipboardPage productPage = dataAdminProductDAO.getProductPage(thread);
    String previousVersion = "";
    if (productPage != null) {
      // If the product page has no pySetting, this may still return null, which is why callers
      // check for both null and empty.
      previousVersion = productPage.getString("pySetting");
    }
    return previousVersion;
  }

}
