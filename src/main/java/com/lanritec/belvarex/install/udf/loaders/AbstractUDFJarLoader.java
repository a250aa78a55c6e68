package com.lanritec.belvarex.install.udf.loaders;

import com.lanritec.belvarex.install.ConnectionWrapper;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Handler;

/**
 * Shared state for the per-database loaders: the connection, the jar to load, its library name and
 * the two flags that narrow which schemas receive it.
 */
public abstract class AbstractUDFJarLoader implements IUDFJarLoader {

  /**
   * Contains the version-information for this file, available as a static constant.
   */

  private static final String VERSION = "$Id: AbstractUDFJarLoader.java 178204 2016-02-25 07:19:13Z jdoe $";

  /*
   * The connection to the database on which the jar should be loaded.
   */

  protected final ConnectionWrapper connection;

  /*
   * The pathname of the jar file to be loaded.
   */

  protected final String jarPath;

  /*
   * The name to use for the database library within the database.
   */

  protected final String jarName;

  /*
   * If true and the schemas differ, the jar is not loaded for the schema named by the rules schema parameter.
   */

  protected final boolean dataOnly;

  /*
   * If true and the schemas differ, the jar is not loaded for the schema named by the data schema parameter.
   */

  protected final boolean rulesOnly;

  /**
   * Log handler supplied to the loader.
   */
  protected final Handler handler;

  public AbstractUDFJarLoader(ConnectionWrapper connection, String jarPath, String jarName, boolean dataOnly, boolean rulesOnly, Handler handler) {
    this.connection = connection;
    this.jarName = jarName;
    this.jarPath = jarPath;
    this.dataOnly = dataOnly;
    this.rulesOnly = rulesOnly;
    this.handler = handler;
  }

  public ConnectionWrapper getConnection() {
    return connection;
  }

  public String getJarPath() {
    return jarPath;
  }

  public String getJarName() {
    return jarName;
  }

  public boolean isDataOnly() {
    return dataOnly;
  }

  public boolean isRulesOnly() {
    return rulesOnly;
  }

  public Handler getHandler() {
    return handler;
  }

  /**
   * Returns the set of schemas for which the jar should be loaded. If the data schema and rules schema are the same, then the jar is loaded only one time.
   * 
   * @param rulesSchema
   * @param dataSchema
   * @return the schemas to load the jar into
   */
  protected Set<String> getSchemasToLoad(String rulesSchema, String dataSchema) {
    Set<String> schemas = new HashSet<String>();
    // Schema names are compared case-insensitively, so "PEGA" and "pega" count as the same schema
    // and the jar is loaded once. Both flags are ignored in that case.
    if (rulesSchema.equalsIgnoreCase(dataSchema)) {
      schemas.add(rulesSchema);
    } else {
      // When the schemas differ, setting both flags yields an empty set and nothing is loaded;
      // setting neither loads into both schemas.
      if (!rulesOnly) {
        schemas.add(dataSchema);
      }
      if (!dataOnly) {
        schemas.add(rulesSchema);
      }
    }
    return schemas;
  }
}
