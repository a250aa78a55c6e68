/*
 * Asks the connection manager for every database name and converts each database's configuration
 * into a JSON object, collected under "databases". A PRException anywhere in the loop discards
 * what was gathered and returns an error JSON with status 500 instead.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.DatabaseManagementJobConfigInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The configuration of each database the node it runs on knows: how it connects (URL or JNDI
 * name), the users, the connection counts and the default schema. Passwords are not reported.
 */
public class DatabaseManagementConfigJob extends AbstractSystemOperationsJob<DatabaseManagementJobConfigInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  static final String DATABASES = "databases";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final DatabaseManagementJobConfigInput aJobInput) {
    JSONArray databases = new JSONArray();
    try {
      ConnectionManager connectionManager = PREngineProvider.getData().getConnectionManager();
      for (Object name : connectionManager.getDatabaseNames()) {
        // Each name is cast to String. The per-name getDBConfig call is inside the try, so a
        // failure for one database aborts the whole result.
        databases.add(toJSON(connectionManager.getDBConfig((String) name)));
      }
    } catch (PRException e) {
      // generateErrorJSON is inherited from the base job class, and 500 is passed to it as the
      // status.
      return generateErrorJSON("Cannot read the database configuration: " + e.getMessage(), 500);
    }
    JSONObject result = new JSONObject();
    result.put(DATABASES, databases);
    return result;
  }

  @SuppressWarnings("unchecked")
  private static JSONObject toJSON(DatabaseConfiguration aConfig) {
    JSONObject config = new JSONObject();
    config.put("name", aConfig.getName());
    // String.valueOf, so a null mechanism appears as "null" and any other value as its toString
    // text.
    config.put("connectionMechanism", String.valueOf(aConfig.getConnectionMechanism()));
    config.put("url", aConfig.getURL());
    config.put("jndiName", aConfig.getJNDIName());
    config.put("userName", aConfig.getUserName());
    config.put("adminUserName", aConfig.getAdminUserName());
    config.put("readOnlyUserName", aConfig.getReadOnlyUserName());
    config.put("minimumConnections", aConfig.getMinimumConnectionCount());
    config.put("maximumConnections", aConfig.getMaximumConnectionCount());
    config.put("reservedConnections", aConfig.getReservedConnectionCount());
    config.put("defaultSchema", aConfig.getDefaultSchemaFromSettings());
    return config;
  }
}
