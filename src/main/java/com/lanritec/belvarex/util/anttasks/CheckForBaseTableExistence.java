/*
 * Ant task that guards a fresh install against an existing table. It first tests that a connection
 * can be made, then checks whether tableName exists in the rules schema. If the table exists, the
 * build fails unless bypassGenerateSchema is "true" and the table has no rows. With debug on, it
 * logs the connection settings with any password value masked.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.BuildException;

public class CheckForBaseTableExistence extends DatabaseTask
{
  private static final String VERSION = "$Id: CheckForBaseTableExistence.java 187746 2016-04-14 20:02:23Z CaseyHunt $";
  String tableName;
  String bypassGenerateSchema;
  boolean debug;
  /**
   * Starts as true but is always set from doesTableExist. If that call throws, the build fails
   * before this value is read.
   */
  boolean exists = true;

  public void executeDBTask()
    throws BuildException
  {
    JDBCUtils ju = getJdbcUtils();
    Properties connProps = getConnectionProperties();

    if (debug) {
      dbg("Attempting to connect using the following connection info: ");
      dbg("JDBC URL: " + getUrl());
      dbg("JDBC Driver Class: " + getDriverClass());
      dbg("JDBC Driver File(s): " + getDrivers());
      dbg("JDBC Driver Class loaded from: " + getDriverClass().getClass().getResource('/' + getDriverClass().getClass().getName().replace(".", "/") + ".class"));
      dbg("JDBC Connection Properties: ");

      Iterator cpItr = connProps.entrySet().iterator();
      while (cpItr.hasNext()) {
        Map.Entry cpe = (Map.Entry)cpItr.next();
        // Only a key named password, in any case, has its value masked.
        dbg("\t" + cpe.getKey() + ": " + ("password".equalsIgnoreCase(String.valueOf(cpe.getKey())) ? "********" : cpe.getValue()));
      }
    }

    try
    {
      // The connection is tested first so that a connection problem is reported apart from a
      // failed table lookup.
      ju.tryConnection(getUrl(), connProps);
    } catch (Exception ex) {
      throwFailureException("Failed to connect using provided properties. " + ex.getMessage(), ex);
    }

    try
    {
      exists = ju.doesTableExist(getUrl(), connProps, getDbTypeAsEnum(), getRulesSchema(), tableName);
    } catch (Exception ex) {
      throwFailureException("Caught exception when validating the existence of table '" + tableName + "'", ex);
    }

    boolean isTableEmpty = false;

    // Outcomes: a missing table passes. An existing table passes only with bypass on and zero
    // rows. It fails with bypass on and rows present, or with bypass off.
    if (exists)
    {
      if (isBypassGenerateSchema()) {
        try {
          isTableEmpty = ju.isTableEmpty(getUrl(), connProps, getDbTypeAsEnum(), getRulesSchema(), tableName);
        } catch (Exception ex) {
          throwFailureException("Caught exception when validating the table was empty '" + tableName + "'", ex);
        }

        if (!isTableEmpty) {
          throwFailureException("Table '" + tableName + "' already exists with rows in the database. Please clean the schema and re-attempt install");
        }
      }
      else {
        throwFailureException("Table '" + tableName + "' already exists in the database. Please clean the schema and re-attempt install");
      }
    }
  }

  private boolean isBypassGenerateSchema()
  {
    // Only "true", ignoring case, turns the bypass on. Null, empty, or any other value such as
    // "yes" gives false, and each non-empty value is printed.
    if ((bypassGenerateSchema == null) || ("".equals(bypassGenerateSchema))) {
      return false;
    }
    System.out.println("BypassGenerateSchema property: " + bypassGenerateSchema);
    if ("true".equalsIgnoreCase(bypassGenerateSchema)) {
      return true;
    }
    return false;
  }

  private void throwFailureException(String message)
  {
    throwFailureException(message, null);
  }

  /**
   * A null cause selects the constructor that takes only a message.
   */
  private void throwFailureException(String message, Throwable t) {
    String messageToWrite = message;
    if (t == null)
      throw new BuildException(messageToWrite);
    throw new BuildException(messageToWrite, t);
  }

  private void dbg(String msg)
  {
    // Callers in executeDBTask already test debug, so this second test only matters for other
    // callers.
    if (debug)
      getProject().log(msg);
  }

  public boolean getDebug()
  {
    return debug; } 
  public void setDebug(boolean aDebug) { debug = aDebug; }

  public String getTableName() {
    return tableName; } 
  public void setTableName(String aTableName) { tableName = aTableName; }

  public String getBypassGenerateSchema() {
    return bypassGenerateSchema; } 
  public void setBypassGenerateSchema(String aBypassGenerateSchema) { bypassGenerateSchema = aBypassGenerateSchema; }
}
