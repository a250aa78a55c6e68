package com.lanritec.platform.schemamanagement.internal.dbinfo;

import com.lanritec.platform.schemageneration.SchemaGenerationException;

/**
 * An interface for providing DBInfo instances.
 */
public interface PegaDBInfoFactory {
  /**
   * Implicitly public static final, as in every interface constant.
   */
  String VERSION = "$Id:$";

  /**
   * Returns a <code>PegaDBInfo</code> instance representing the given database.
   *
   * @param dbName the name of the database.
   * @return an appropriate <code>PegaDBInfo</code> instance.
   * @throws SchemaGenerationException if the instance for the named database cannot be created.
   */
  PegaDBInfo create(String dbName) throws SchemaGenerationException;
}
