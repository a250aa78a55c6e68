/*
 * Builds the SettingsConfiguration used to start this JVM's search node by combining the FTSNode
 * record, the cluster config, the FTS settings and the search config. The constructor captures the
 * cluster config, the settings and a KeyStoreUtils once. prepareSettings then fills in identity,
 * paths and thread pools, chooses the gossip hosts, and applies encryption. Gossip hosts come from
 * the configured hosts, are left empty in standalone mode, or are read from the active index nodes
 * in the database. Key material comes either from all four search-config values or from the
 * default keystore.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.cluster.ClusterConfig;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.pegasearch.internal.util.IndexDirectoryUtils;
import com.lanritec.platform.search.SettingsConfiguration;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class SearchNodeSettings {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.SearchNodeSettings");

  private SearchConfig searchConfig;
  private ClusterConfig clusterConfig;
  private Settings settings;
  private FTSSettings ftsSettings;
  private KeyStoreUtils keyStoreUtils;

  @Inject
  public SearchNodeSettings(SearchConfig searchConfig, ClusterManager clusterManager,
      PRExecProviderForModules execModules, FTSSettings ftsSettings) {
    this.searchConfig = searchConfig;
    // The cluster config and settings are read only here, so later cluster changes are not seen by
    // this instance.
    clusterConfig = clusterManager.getClusterConfig();
    settings = execModules.getSettings();
    this.ftsSettings = ftsSettings;
    this.keyStoreUtils = new KeyStoreUtils(execModules.getCrypto(), settings);
  }

  public SettingsConfiguration prepareSettings(FTSNode node, PRThread thread) {
    // The same absolute path is used as both the data and the home directory of the node.
    String indexDirectory = IndexDirectoryUtils.toAbsolutePath(settings, node.getIndexDirectory());

    SettingsConfiguration config = new SettingsConfiguration();
    config.setClusterName(clusterConfig.getClusterName());
    config.setName(node.getSysNodeID());
    config.setNodeName(node.getSysNodeID());
    config.sethostName(node.getName());
    // The master and data roles both follow isIndexNode, so a node is either both or neither.
    config.setMasterNode(node.isIndexNode());
    config.setDataNode(node.isIndexNode());
    config.pathToDataDirectory(indexDirectory);
    config.pathToHomeDirectory(indexDirectory);

    config.setIndexQueryMaxClauseCount(this.ftsSettings.getMaxClauseCount());

    config.setIndexThreadPoolSize(this.ftsSettings.getIndexThreadPoolSize());
    config.setSearchThreadPoolSize(this.ftsSettings.getSearchThreadPoolSize());
    config.setBulkThreadPoolSize(this.ftsSettings.getBulkThreadPoolSize());
    config.setForceMergeThreadPoolSize(this.ftsSettings.getForceMergeThreadPoolSize());
    config.setRefreshThreadPoolSize(this.ftsSettings.getRefreshThreadPoolSize());

    String pathRepository = this.ftsSettings.getPathRepository();
    
    // A blank repository path is skipped rather than set as an empty string.
    if (!StringUtils.isBlank(pathRepository)) {
      config.pathToRepository(pathRepository);
    }

    Collection<String> gossipNodes = this.searchConfig.getHosts();
    // Configured hosts take priority even when the collection is empty. Only a null value leads to
    // the standalone check or the database lookup.
    if (gossipNodes != null) {
      config.setGossipNodes(gossipNodes);
    } else {
      gossipNodes = new HashSet<>();
      if (this.clusterConfig.getClusterProtocol() == ClusterConfig.ClusterProtocol.STANDALONE) {
        config.setGossipNodes(gossipNodes);
      } else {
        config.setGossipNodes(getGossipNodesFromDB(thread));
      }
    }

    if (this.ftsSettings.isEncryptionEnabledForSearch()) {
      config.setEncryption(true);
      // Any failure while loading key material surfaces here as a PRRuntimeException, which aborts
      // prepareSettings.
      populateEncryptionSettings(thread, config);
    }

    if (this.ftsSettings.isTransitEncryptionEnabled()) {
      config.setInTransitEncryption(true);
    }

    config.setSearchTimeOut(this.ftsSettings.getSearchTimeout());

    return config;
  }

  /*
   * Builds the gossip node list from the active index nodes; nodes without an indexer address use port 9300.
   */
  private Collection<String> getGossipNodesFromDB(PRThread thread) {
    Collection<String> gossipNodes = new HashSet<String>();

    Set<FTSNode> nodes = getFTSNodesDAO().getActiveIndexNodes(thread);
    for (FTSNode n : nodes) {
      if (StringUtils.isBlank(n.getIndexerAddress())) {
        // Nodes are keyed by address, so the HashSet drops duplicates. For example, a node named
        // "host1" with a blank indexer address becomes "host1:9300".
        gossipNodes.add(n.getNodeName() + ":" + 9300);
      } else {
        gossipNodes.add(n.getIndexerAddress());
      }
    }

    return gossipNodes;
  }

  /**
   * Looks up the DAO on each call. Because the method is package-private and not final, code in
   * the same package can override it.
   */
  FTSNodesDAO getFTSNodesDAO() {
    return FTSNodesDAO.get();
  }

  private void populateEncryptionSettings(PRThread thread, SettingsConfiguration initSettings) {
    try {
      // If all of them are present, then override the defaults from prconfig.
      if (hasAllRequiredEncryptionSettings(searchConfig)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Using overridden Certificates/keys for Elastic Search Inter Node Encryption");
        }
        setEncryptionSettingsFromPrConfig(searchConfig, initSettings);
      } else { // Default keystore and truststore
        oLog.infoForced("Using Default Keystore/Truststore for Elastic Search Inter Node Encryption");
        keyStoreUtils.setEncryptionSettings(thread, initSettings);
      }
    } catch (Exception e) {
      String msg = "Exception occurred while trying to enable search encryption:" + e.getMessage();
      oLog.error(msg);
      throw new PRRuntimeException(msg, e);
    }
  }

  private void setEncryptionSettingsFromPrConfig(SearchConfig configSettings, SettingsConfiguration initSettings) {
    initSettings.setKeyStoreFilePath(configSettings.getKeystoreFilepath());
    initSettings.setKeyStorePassword(configSettings.getKeystorePassword());
    initSettings.setTrustStoreFilePath(configSettings.getTruststoreFilepath());
    initSettings.setTrustStorePassword(configSettings.getTruststorePassword());
  }

  /**
   * Check whether all encryption settings are present to override keys/cert for inter node encryption in ES
   *
   * @param searchConfig
   * @return presence of all encryption settings
   */
  private static boolean hasAllRequiredEncryptionSettings(SearchConfig searchConfig) {
    // Blank, empty and null values all count as missing.
    if (!StringUtils.isBlank(searchConfig.getKeystoreFilepath())
        && !StringUtils.isBlank(searchConfig.getTruststoreFilepath())
        && !StringUtils.isBlank(searchConfig.getKeystorePassword())
        && !StringUtils.isBlank(searchConfig.getTruststorePassword())) {
      return true;
    } else {
      return false;
    }
  }
}
