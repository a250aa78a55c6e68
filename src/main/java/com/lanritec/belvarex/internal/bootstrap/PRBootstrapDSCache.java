package com.lanritec.belvarex.internal.bootstrap;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * <p>
 * Simple singleton cache for storing datasource references looked up during the bootstrap.
 * </p>
 * 
 */
public class PRBootstrapDSCache {
  private static final String VERSION = "$Id: PRBootstrapDSCache.java 72101 2013-10-24 17:18:40Z SamLee $";

  private static final PRBootstrapDSCache gInstance = new PRBootstrapDSCache();

  /**
   * Map of bootstrap only datasource references. Key by the JNDI/unique reference for the datasource and
   * store the datasource direct.
   */
  private Map<String, DataSource> mBootstrapDSs = new HashMap<String, DataSource>();

  /**
   * Package-private; the single instance is created eagerly at class load.
   */
  static PRBootstrapDSCache getInstance() {
    return gInstance;
  }

  private PRBootstrapDSCache() {
  }

  DataSource getDatasource(String aJNDIRef) {
    return mBootstrapDSs.get(aJNDIRef);
  }

  DataSource putDatasource(String aJNDIRef, DataSource aDS) {
    // Replaces any earlier entry for the same reference and returns it, or null if there was none.
    return mBootstrapDSs.put(aJNDIRef, aDS);
  }
}
