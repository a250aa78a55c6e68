/*
 * Reads the key and trust store settings of the cluster configuration for the Stream client,
 * joining each directory and file name into one path and passing the passwords through unchanged.
 */
package com.lanritec.platform.stream;

import com.lanritec.platform.cluster.internal.ClusterConfiguration;

import java.io.File;

/**
 * Trust and key stores of an encrypted cluster as the Stream client uses them: each store file is
 * the cluster's store name inside the cluster's store directory.
 */
class StreamClusterSecurity
{
  private final ClusterConfiguration clusterConfiguration;

  StreamClusterSecurity(ClusterConfiguration clusterConfiguration)
  {
    this.clusterConfiguration = clusterConfiguration;
  }

  String getTrustStorePath()
  {
    return storePath(clusterConfiguration.getClusterTrustStoreFilePath(), clusterConfiguration.getClusterTrustStoreName());
  }

  String getKeyStorePath()
  {
    return storePath(clusterConfiguration.getClusterKeyStoreFilePath(), clusterConfiguration.getClusterKeyStoreName());
  }

  String getKeyStorePassword()
  {
    return clusterConfiguration.getClusterKeyStorePassword();
  }

  private static String storePath(String dir, String name)
  {
    // An empty or null store name gives the directory alone, which may itself be null.
    if (name == null || name.isEmpty())
    {
      return dir;
    }
    // An empty directory gives the bare name. Otherwise the two are joined with the platform
    // separator, e.g. "certs" and "trust.jks" become "certs/trust.jks" on a system whose separator
    // is "/".
    return dir == null || dir.isEmpty() ? name : new File(dir, name).getPath();
  }

  String getTrustStorePassword()
  {
    return clusterConfiguration.getClusterTrustStorePassword();
  }
}
