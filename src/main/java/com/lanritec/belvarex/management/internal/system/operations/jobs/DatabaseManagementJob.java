/*
 * Builds a JSON summary of the node's connection manager. It reports the total managed
 * connections, the class names of the JDBC drivers, and for each database its managed connection
 * count plus a failover cause when one is recorded. If the connection manager cannot be obtained,
 * the job returns an error JSON with status 500 instead.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.DatabaseManagementJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Summarizes the database connections of the node it runs on: the connections its connection
 * manager holds in all, the JDBC drivers, and for each database its connections and, when it failed
 * over, the cause.
 */
public class DatabaseManagementJob extends AbstractSystemOperationsJob<DatabaseManagementJobInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Package-private key constants, so other code in this package can read the summary using the
   * same names.
   */
  static final String TOTAL_MANAGED_CONNECTIONS = "totalManagedConnections";
  static final String DRIVERS = "drivers";
  static final String DATABASES = "databases";
  static final String NAME = "name";
  static final String MANAGED_CONNECTIONS = "managedConnections";
  static final String FAILOVER_CAUSE = "failoverCause";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final DatabaseManagementJobInput aJobInput) {
    ConnectionManager connectionManager;
    try {
      connectionManager = PREngineProvider.getData().getConnectionManager();
    } catch (DatabaseException e) {
      return generateErrorJSON("Cannot reach the connection manager: " + e.getMessage(), 500);
    }
    JSONObject summary = new JSONObject();
    summary.put(TOTAL_MANAGED_CONNECTIONS, connectionManager.getManagedConnectionCount());
    JSONArray drivers = new JSONArray();
    for (Object driver : connectionManager.getDBDrivers()) {
      // Only each driver's class name is reported, not the driver object.
      drivers.add(driver.getClass().getName());
    }
    summary.put(DRIVERS, drivers);
    JSONArray databases = new JSONArray();
    for (Object name : connectionManager.getDatabaseNames()) {
      String dbName = (String) name;
      JSONObject database = new JSONObject();
      database.put(NAME, dbName);
      database.put(MANAGED_CONNECTIONS, connectionManager.getManagedConnectionCountForDB(dbName));
      // The failoverCause key appears only for databases with a recorded cause. Readers must treat
      // a missing key as "no failover" and must not expect it on every entry.
      SQLException failoverCause = connectionManager.getFailoverCause(dbName);
      if (failoverCause != null) {
        // Only the exception's message text is sent, so the result stays plain JSON.
        database.put(FAILOVER_CAUSE, failoverCause.getMessage());
      }
      databases.add(database);
    }
    summary.put(DATABASES, databases);
    return summary;
  }
}
