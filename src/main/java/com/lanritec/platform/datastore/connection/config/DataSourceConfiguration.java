/*
 * Read-only view of a data source's settings, tied to its DataSourceIdentity; exceptionsToIgnore,
 * prefix and customInfoDataPage may be null. The two booleans shape the SQL generated and how
 * result columns map to properties.
 */
package com.lanritec.platform.datastore.connection.config;

/**
 * Settings used to connect to one data source and to read and write through it.
 */
public interface DataSourceConfiguration {
  String VERSION = "$Id:$";

  /**
   * The data source these settings connect to.
   */
  DataSourceIdentity identity();

  /**
   * Whether generated SQL quotes column names.
   */
  boolean useQuotedColumnNames();

  /**
   * Errors of the data source that are not reported, as configured; may be null.
   */
  String exceptionsToIgnore();

  /**
   * Prefix of the settings this configuration was read from; null when it has none.
   */
  String prefix();

  /**
   * Name of the data page that supplies custom connection information; may be null.
   */
  String customInfoDataPage();

  /**
   * Whether columns that map to no property are skipped.
   */
  boolean skipUnmappedColumns();
}
