package com.lanritec.platform.datastore;

/**
 * Classifies the purpose a datasource is used for.
 */
public enum DataSourcePurpose {
  /**
   * Read-only use of a data source.
   */
  READONLY,
  STANDARD,
  ADMIN,
  MAINTENANCE,
}
