/*
 * Holds the driver settings of one Cassandra source as an immutable value.
 * CassandraConfigurationImpl builds it from descriptor fields, and
 * CassandraClusterConfigurationImpl turns it into socket, query, load-balancing and SSL options.
 * The string getters trim their text and return empty for null or blank text. The int getters
 * return the raw number, and the cluster configuration applies it only when it is above zero.
 */
package com.lanritec.platform.datastore.connection.config.cassandra;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;
import java.util.Optional;

/**
 * Driver settings of a Cassandra data source. A value of 0 or an empty one leaves the driver's
 * own default in place.
 */
public final class DriverConfig {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Milliseconds. Zero or a negative value leaves the driver's connect timeout, because only
   * positive values are applied.
   */
  private final int connectTimeoutMillis;
  private final int readTimeoutMillis;
  private final String consistencyLevel;
  private final int fetchSize;
  private final String localDatacenter;
  private final boolean sslEnabled;

  public DriverConfig(int connectTimeoutMillis, int readTimeoutMillis, String consistencyLevel, int fetchSize,
      String localDatacenter, boolean sslEnabled) {
    this.connectTimeoutMillis = connectTimeoutMillis;
    this.readTimeoutMillis = readTimeoutMillis;
    this.consistencyLevel = consistencyLevel;
    this.fetchSize = fetchSize;
    this.localDatacenter = localDatacenter;
    this.sslEnabled = sslEnabled;
  }

  public int getConnectTimeoutMillis() {
    return connectTimeoutMillis;
  }

  public int getReadTimeoutMillis() {
    return readTimeoutMillis;
  }

  /**
   * The name of a driver consistency level, such as "LOCAL_QUORUM".
   */
  public Optional<String> getConsistencyLevel() {
    return blankToEmpty(consistencyLevel);
  }

  public int getFetchSize() {
    return fetchSize;
  }

  /**
   * The data center whose nodes are queried first; the other data centers' nodes are used only
   * as remote ones.
   */
  public Optional<String> getLocalDatacenter() {
    return blankToEmpty(localDatacenter);
  }

  public boolean isSslEnabled() {
    return sslEnabled;
  }

  private static Optional<String> blankToEmpty(String value) {
    // Trims before testing, so " dc1 " gives Optional.of("dc1") and "   " gives empty.
    return value == null || value.trim().isEmpty() ? Optional.empty() : Optional.of(value.trim());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DriverConfig that = (DriverConfig) o;
    // Compares the stored strings untrimmed, so two configs whose getters return the same trimmed
    // value can still be unequal, for example "dc1" and " dc1".
    return connectTimeoutMillis == that.connectTimeoutMillis && readTimeoutMillis == that.readTimeoutMillis
        && fetchSize == that.fetchSize && sslEnabled == that.sslEnabled
        && Objects.equals(consistencyLevel, that.consistencyLevel)
        && Objects.equals(localDatacenter, that.localDatacenter);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal configs always get equal hashes.
    return Objects.hash(connectTimeoutMillis, readTimeoutMillis, consistencyLevel, fetchSize, localDatacenter,
        sslEnabled);
  }
}
