/*
 * Holds the settings for starting an Elasticsearch node: cluster and node identity, node roles,
 * file system paths, key and trust store locations and passwords, thread pool sizes, discovery
 * peers and timeouts. SearchProvider.startSearch takes it as its argument. Each field has one
 * setter and one getter, with no validation and no derived state, so values read back exactly as
 * they were set.
 */
package com.lanritec.platform.search;

import java.util.Collection;

/**
 *
 * This class defines the elasticSearch configuration parameters
 *
 */
public class SettingsConfiguration {

  /**
   * The cluster, instance, node and host names start as null, and their getters return null until
   * the matching setter runs.
   */
  private String clusterName;

  private String name;

  private String nodeName;

  /**
   * Both role flags start false, so a configuration that never calls setMasterNode or setDataNode
   * reports neither role.
   */
  private boolean isMasterNode = false;

  private boolean isDataNode = false;

  private String pathToHomeDirectory;

  private String pathToDataDirectory;

  /**
   * Starts at 0, so getIndexQueryMaxClauseCount returns 0 unless a caller sets it.
   */
  private int indexQueryMaxClauseCount = 0;

  /**
   * The at-rest and in-transit encryption flags are independent and both start false. Setting one
   * leaves the other unchanged, and neither setter checks that store paths or passwords are
   * present.
   */
  private boolean enableSearchEncryption = false;

  private String pathToTrustStore;

  private String pathToKeyStore;

  /**
   * Store passwords are kept exactly as given and returned by getKeyStorePassword and
   * gettrustStorePassword.
   */
  private String keyStorePassword;

  private String trustStorePassword;

  /**
   * Starts at -1 rather than 0, so getMasterNodeDiscoveryTimeout returns -1 until
   * setMasterNodeDiscoveryTimeout is called.
   */
  private int masterDiscoveryTimeout = -1;

  /**
   * The five pool sizes have no initializer and read back as 0 until their setters run; no range
   * is enforced, so a negative size is stored as given.
   */
  private int indexThreadPoolSize;

  private int searchThreadPoolSize;

  private int bulkThreadPoolSize;

  private int forceMergeThreadPoolSize;

  private int refreshThreadPoolSize;

  /**
   * Null until setGossipNodes is called. The setter keeps the caller's collection reference, so
   * later changes the caller makes to that collection show through getGossipNodes.
   */
  private Collection<String> gossipNodes;

  private String hostName;

  private String pathToRepository;
  
  /**
   * Like the discovery timeout, this starts at -1 and is read through getSearchTimeOut.
   */
  private int searchTimeout = -1;

  private boolean enableInTransitSearchEncryption = false;
  
  /**
   *
   * @param clusterName ES cluster name
   */
  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  /**
   *
   * @param name ES instance name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   *
   * @param nodeName ES instance node name
   */
  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }
  
  /**
  *
  * @param hostName
  */
 public void sethostName(String hostName) {
   // Spelled sethostName with a lowercase h; it fills the field read by getHostName.
   this.hostName = hostName;
 }

  /**
   *
   * @param isMasterNode
   */
  public void setMasterNode(boolean isMasterNode) {
    this.isMasterNode = isMasterNode;
  }

  /**
   *
   * @param isDataNode
   */
  public void setDataNode(boolean isDataNode) {
    this.isDataNode = isDataNode;
  }

  /**
   * @param pathToHomeDirectory
   */
  public void pathToHomeDirectory(String pathToHomeDirectory) {
    // The three path methods have no set prefix; each stores the string as given without checking
    // that the path exists.
    this.pathToHomeDirectory = pathToHomeDirectory;
  }

  /**
   *
   * @param pathToDataDirectory
   */
  public void pathToDataDirectory(String pathToDataDirectory) {
    this.pathToDataDirectory = pathToDataDirectory;
  }
  
  	/**
   *
   * @param pathToRepository
   */
	public void pathToRepository(String pathToRepository) {
		this.pathToRepository = pathToRepository;
	}
  
  /**
   * @param indexQueryMaxClauseCount
   */
  public void setIndexQueryMaxClauseCount(int indexQueryMaxClauseCount) {
    this.indexQueryMaxClauseCount = indexQueryMaxClauseCount;
  }

  /**
   * @param enableSearchEncryption
   */
  public void setEncryption(boolean enableSearchEncryption) {
    this.enableSearchEncryption = enableSearchEncryption;
  }

  /**
   * @param enableInTransitSearchEncryption
   */
  public void setInTransitEncryption(boolean enableInTransitSearchEncryption) {
    this.enableInTransitSearchEncryption = enableInTransitSearchEncryption;
  }
  
  /**
   * @param pathToKeyStore
   */
  public void setKeyStoreFilePath(String pathToKeyStore) {
    this.pathToKeyStore = pathToKeyStore;
  }

  /**
   * @param pathToTrustStore
   */
  public void setTrustStoreFilePath(String pathToTrustStore) {
    this.pathToTrustStore = pathToTrustStore;
  }

  /**
   * @param keyStorepassword
   */
  public void setKeyStorePassword(String keyStorepassword) {
    this.keyStorePassword = keyStorepassword;
  }

  /**
   * @param trustStorePassword
   */
  public void setTrustStorePassword(String trustStorePassword) {
    this.trustStorePassword = trustStorePassword;
  }


  /**
   * @param masterDiscoverytimeout
   */
  public void setMasterNodeDiscoveryTimeout(int masterDiscoverytimeout) {
    // Overwrites the -1 starting value; passing -1 restores it.
    this.masterDiscoveryTimeout = masterDiscoverytimeout;
  }  
  
  /**
   * setIndexThreadPoolSize
   */
  public void setIndexThreadPoolSize(int indexThreadPoolSize) {
      this.indexThreadPoolSize = indexThreadPoolSize;
  }
  
  /**
   * setSearchThreadPoolSize
   */
  public void setSearchThreadPoolSize(int searchThreadPoolSize) {
      this.searchThreadPoolSize = searchThreadPoolSize;
  }
  
  /**
   * setBulkThreadPoolSize
   */
  public void setBulkThreadPoolSize(int bulkThreadPoolSize) {
      this.bulkThreadPoolSize = bulkThreadPoolSize;
  }

  /**
   * setForceMergeThreadPoolSize
   */  
  public void setForceMergeThreadPoolSize(int forceMergeThreadPoolSize) {
      this.forceMergeThreadPoolSize = forceMergeThreadPoolSize;
  }
  
  /**
   * setRefreshThreadPoolSize
   */  
  public void setRefreshThreadPoolSize(int refreshThreadPoolSize) {
      this.refreshThreadPoolSize = refreshThreadPoolSize;
  }

/**
 * @param gossipNodes
 */
public void setGossipNodes(Collection<String> gossipNodes) {
  this.gossipNodes = gossipNodes;
}

/**
 * @param searchTimeout
 */
public void setSearchTimeOut(int searchTimeout) {
  // Spelled setSearchTimeOut, pairing with getSearchTimeOut.
  this.searchTimeout = searchTimeout;
}

  /**
   * @return the clusterName
   */
  public String getClusterName() {
    return clusterName;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the nodeName
   */
  public String getNodeName() {
    return nodeName;
  }

  /**
   * @return the isMasterNode
   */
  public boolean isMasterNode() {
    return isMasterNode;
  }

  /**
   *
   * @return isDataNode
   */
  public boolean isDataNode() {
    return isDataNode;
  }

  /**
   * @return the pathToHomeDirectory
   */
  public String getPathToHomeDirectory() {
    return pathToHomeDirectory;
  }

  /**
   * @return the pathToDataDirectory
   */
  public String getPathToDataDirectory() {
    return pathToDataDirectory;
  }

 /**
  * @return the pathToRepository
  */
 public String getPathToRepository() {
   return pathToRepository;
 }
  
  /**
   * @return the indexQueryMaxClauseCount
   */
  public int getIndexQueryMaxClauseCount() {
    return indexQueryMaxClauseCount;
  }

  /**
   * @return the masterDiscoveryTimeout
   */
  public int getMasterNodeDiscoveryTimeout() {
    return masterDiscoveryTimeout;
  }   
  
  /**
   * @return the gossipNodes
   */
  public Collection<String> getGossipNodes() {
    // Returns the stored reference itself, or null if the setter was never called.
    return gossipNodes;
  }
  
  /**
   * @return whether search encryption is enabled
   */
  public boolean isEncryptionEnabled() {
    return this.enableSearchEncryption;
  }
  
  /**
   * @return the inTransitEncryptionEnabled
   */
  public boolean isInTransitEncryptionEnabled() {
     return this.enableInTransitSearchEncryption;
  }

  
  /**
   * @return the keyStoreFilePath
   */
  public String getKeyStoreFilePath() {
    return this.pathToKeyStore;
  }

  /**
   * @return the trustStoreFilePath
   */
  public  String getTrustStoreFilePath() {
    return this.pathToTrustStore;
  }

  /**
   * @return the keyStorepassword
   */
  public  String getKeyStorePassword() {
    return this.keyStorePassword;
  }

  /**
   * @return the trustStorepassword
   */
  public  String gettrustStorePassword() {
    // Reads trustStorePassword despite the lowercase t in the method name.
    return this.trustStorePassword;
  }

  
  /**
   * @return the hostName
   */
  public  String getHostName() {
    return this.hostName;
  }

  /**
   * @return indexThreadPoolSize
   */
  public int getIndexThreadPoolSize() {
      return indexThreadPoolSize;
  }
  
  /**
   * @return searchThreadPoolSize
   */
  public int getSearchThreadPoolSize() {
      return searchThreadPoolSize;
  }
  
  /**
   * @return bulkThreadPoolSize
   */
  public int getBulkThreadPoolSize() {
      return bulkThreadPoolSize;
  }

  /**
   * @return forceMergeThreadPoolSize
   */
  public int getForceMergeThreadPoolSize() {
      return forceMergeThreadPoolSize;
  }

  /**
   * @return refreshThreadPoolSize
   */
  public int getRefreshThreadPoolSize() {
      return refreshThreadPoolSize;
  }


  
  /**
   * @return the searchTimeout
   */
  public int getSearchTimeOut() {
    // Returns -1 when setSearchTimeOut has not been called.
    return searchTimeout;
  }

}
