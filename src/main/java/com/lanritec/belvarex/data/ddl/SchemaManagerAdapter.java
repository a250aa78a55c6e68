package com.lanritec.belvarex.data.ddl;

import java.util.Map;

/**
 * A set of simple hooks for integrating the DDL processing with an external
 * logging facility.   These will be easily supported by PRPC's log4j logging
 * facility, or anything else that accepts a comprehensible text message and
 * a Throwable.
 */
public interface SchemaManagerAdapter extends LogAdapter
{
  /**
   * Gets the database name configuration map.
   * @return the map from database name to configured name
   */
  public Map<String, String> getDbNameConfigMap();
}
