package com.lanritec.platform.search.searchmanager;

import java.util.Collection;

/**
 * An interface provides access to search service configuration variables: network host and hosts addresses.
 */
public interface SearchConfig
{
  /**
   * Value of the system property or search config option value.
   *
   * @return the network host.
   */
  String getNetworkHost();

  /**
  * Returns a list of remote members of the cluster.
  * @return a list of search hosts which should be used for transport client connection.
  */
  Collection<String> getHosts();

  /**
   * Get a value from config or default value.
   *
   * @return search query execution time threshold value.
   */
  Integer getSearchOperationtimeThreshold();

  /**
   * Get full-text-search immediate (real-time) incremental indexing feature setting.
   *
   * @return true if full-text-search immediate incremental indexing is disabled and false otherwise.
   */
  Boolean getDisableImmediateIncrementalIndexing();

  /**
   * Get full-text-search batch (scheduled) incremental indexing feature setting.
   *
   * @return true if full-text-search batch incremental indexing is disabled and false otherwise.
   */
  Boolean getDisableBulkIncrementalIndexing();

  /**
   * Get keystore file path.
   *
   * @return the keystore file path.
   */
  String getKeystoreFilepath();

  /**
   * Get truststore file path.
   *
   * @return the truststore file path.
   */
  String getTruststoreFilepath();

  /**
   * Get keystore password.
   *
   * @return the keystore password.
   */
  String getKeystorePassword();

  /**
   * Get truststore password.
   *
   * @return the truststore password.
   */
  String getTruststorePassword();

  /**
   * Get full text search indexes directory path.
   *
   * @return the index directory path.
   */
  String getIndexDirectory();

  /**
   * Get Batch thread pool size.
   *
   * @return the thread pool size for batch indexing operations
   */
  int getBatchThreadPoolSize();

  /**
   * Get Search service REST API endpoint.
   *
   * @return REST API endpoint
   */
  String getRESTEndPoint();

  /**
   *
   * @return a boolean indicating whether the in-transit encryption is enabled or not
   */
  boolean isIntransitEncryptionEnabled();

  /**
   *
   * @return cluster service management timeout
   */
  Integer getClusterManagementTimeoutMillis();

  /**
   * Get search deployment type by search options.
   *
   * @return string indicating the search deployment type
   */
  String getSearchDeploymentType();

  /**
   * Returns true if we are using a search service (by plugin URL configured).
   *
   * @return boolean true only if we are using a search service
   */
  boolean isUsingSearchService();

  /**
   * Returns true if we are using elastic search as a backend and false otherwise(search service)
   *
   * @return true if we are using elastic search as backend or false otherwise
   */
  public boolean isUsingElasticSearch();
}
