/*
 * Runs a batch of schema DDL statements against one named database and, when the batch succeeds,
 * records change-log entries and tells the class map and update cache that table definitions
 * changed. executeDBSchemaUpdates turns a mixed list of strings and wrappers into wrappers, and
 * executeDBAddIndexColumns builds one add-column statement and sends it down that same path.
 * executeDBSchemaDDL borrows an admin connection, a user connection and a base-database
 * connection, and finds the classes mapped to tables named in ALTER statements before any DDL
 * runs. It then runs each statement on the admin or user connection according to its execute-as
 * value. Its finally block commits or rolls back both connections, restores auto-commit and
 * returns every connection, and only after a success does it run the logging, schema-notice and
 * cache steps.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IChangeLog;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DBSchemaDDLExecutor
{
  static final LogHelper oLog = new LogHelper(DBSchemaDDLExecutor.class);
  private static final String VERSION = ModuleVersion.register("$Id: DBSchemaDDLExecutor.java 199588 2016-06-22 05:57:26Z AlexMorgan $");
  private static final String TURN_OFFCOMMIT_FORCONNECTION = "Problem turning off auto-commit for a connection";
  

  
  /**
   * Returns true whenever it returns normally, because success only becomes false in the catch
   * that rethrows; a failed run therefore always surfaces as a DatabaseException after the
   * rollback.
   */
  static boolean executeDBSchemaDDL(DatabaseImpl aDBImpl, List<IDDLExecutionWrapper> aSQL, String aDBName, String aAdminUserName, String aAdminPassword, DDLMetaDataInfo aDDLInfo, boolean logError)
    throws DatabaseException
  {
    // The same reporter is popped in the finally block, so the push and pop stay paired on success
    // and on failure.
    Reporter reporter = aDBImpl.getReporterStack().push("Executing DB Schema Updates");
    
    IPRThread thread = aDBImpl.getThread();
    JdbcConnectionManager gConnectionManager = getConnectionManager(thread);
    boolean success = true;
    DatabaseConnectionImpl adminConnection = null;
    DatabaseConnectionImpl userConnection = null;
    DataStoreConnection baseConnection = null;
    // Starts as empty collections so the finally block can iterate them even when a failure
    // happens before they are filled.
    Set<String> ddlClasses = new HashSet();
    List<IDDLExecutionWrapper> ddlWrapperList = new ArrayList();
    try
    {
      // This check sits inside the try, so the exception goes through the catch below; no
      // connection is held yet, so the finally block only pops the reporter.
      if (aDBName == null) {
        throw new DatabaseException("Unable to make schema change because database name is null");
      }
      DatabaseConfiguration dbConfig = gConnectionManager.getDBConfig(aDBName);
      // Falls back to the configured admin credentials when either supplied value is null or
      // blank.
      if ((aAdminUserName == null) || (aAdminPassword == null) || (StringUtils.isBlank(aAdminUserName)) || (StringUtils.isBlank(aAdminPassword)))
      {
        aAdminUserName = dbConfig.getAdminUserName();
        aAdminPassword = dbConfig.getAdminPassword();
      }
      // Statements whose execute-as value is 1 run on this connection; every other value uses the
      // user connection.
      adminConnection = (DatabaseConnectionImpl)gConnectionManager.getDataStoreConnection(aDBName, thread, false, true);
      
      userConnection = (DatabaseConnectionImpl)gConnectionManager.getConnection(aDBName, thread, false);
      // Opened on the base database only so the class-to-table mapping can be queried; it never
      // runs DDL.
      baseConnection = (DatabaseConnectionImpl)gConnectionManager.getConnection(gConnectionManager.getBaseDBName(), thread, false);
      
      // Computed before any DDL runs, using the base connection.
      ddlClasses = getAffectedSchemaClasses(aDBImpl, aSQL, baseConnection);
      
      DatabaseInformationImpl.DBType dbType = ((DatabaseInformationImpl)aDBImpl.getDBInfo(aDBName)).getDatabaseTypeAsEnum();
      // For the DB2ZOS and TERADATA types auto-commit is left unchanged, so the statements are not
      // grouped into a single transaction there.
      if ((dbType != DatabaseInformationImpl.DBType.DB2ZOS) && (dbType != DatabaseInformationImpl.DBType.TERADATA)) {
        try
        {
          adminConnection.setAutoCommit(false);
          userConnection.setAutoCommit(false);
        }
        catch (SQLException ex)
        {
          // The wrapped SQLException reaches the outer catch, which marks the run as failed.
          throw ExceptionInformation.createExceptionDueToDBFailure(ex, 0, "Problem turning off auto-commit for a connection", aDBName, null, null);
        }
      }
      // Declared outside the loop so the catch can report the exact statement that failed.
      String currentSQL = null;
      try
      {
        for (IDDLExecutionWrapper ddl : aSQL)
        {
          oLog.debug("Executing DDL: " + ddl);
          

          currentSQL = ddl.getStatement();
          

          Executor executor = ExecutorFactory.getExecutor(ddl, ddl.getExecuteAs() == 1 ? adminConnection : userConnection);
          executor.prepare();
          executor.execute();
          // Only wrappers with a valid change source are kept; they are the only ones passed to
          // change-log recording after success.
          if (ChangeLogConstants.changeSource.isValidChangeSource(ddl.getExecutionSource())) {
            ddlWrapperList.add(ddl);
          }
        }
      }
      catch (SQLException ex)
      {
        // logError only controls this log line; the exception is thrown either way.
        if (logError) {
          oLog.error("Problem executing SQL to update database schema : " + currentSQL);
        }
        throw ExceptionInformation.createExceptionDueToDBFailure(ex, 0, "Problem executing SQL to update database schema", aDBName, currentSQL, null);
      }
    }
    catch (DatabaseException dbe)
    {
      // Marking failure makes the finally block roll back both connections and skip every
      // post-success step.
      success = false;
      throw dbe;
    }
    finally
    {
      // Each connection is cleaned up in its own try, so an SQLException here is logged rather
      // than thrown, and it cannot replace the DatabaseException already in flight.
      try
      {
        if (adminConnection != null)
        {
          if (success) {
            adminConnection.commit();
          } else {
            adminConnection.rollback();
          }
          // Auto-commit is turned back on before the connection goes back to the manager.
          adminConnection.setAutoCommit(true);
          gConnectionManager.returnConnection(adminConnection);
        }
        adminConnection = null;
      }
      catch (SQLException e)
      {
        oLog.error("Unable to close down admin connection.", e);
      }
      finally
      {
        adminConnection = null;
      }
      try
      {
        if (userConnection != null)
        {
          if (success) {
            userConnection.commit();
          } else {
            userConnection.rollback();
          }
          userConnection.setAutoCommit(true);
          gConnectionManager.returnConnection(userConnection);
        }
        adminConnection = null;
      }
      catch (SQLException e)
      {
        oLog.error("Unable to close down user connection.", e);
      }
      finally
      {
        adminConnection = null;
      }
      // The base connection only ran queries, so it is returned without a commit or rollback.
      if (baseConnection != null) {
        gConnectionManager.returnConnection(baseConnection);
      }
      // These steps run only after all connections have been committed and returned.
      if (success)
      {
        IPRThread aThread = thread;
        logSchemaMetadata(aDBImpl, ddlWrapperList, success, aDBName, aThread);
        
        handleSchemaUpdates(aDBName, aDDLInfo);
        

        Iterator<String> clsItr = ddlClasses.iterator();
        while (clsItr.hasNext())
        {
          String clsName = clsItr.next();
          // Builds the mapping instance key in upper case; for a class named "Data-Foo" the key is
          // "DATA-ADMIN-DB-TABLE DATA-FOO".
          String pzInsKey = "Data-Admin-DB-Table".toUpperCase() + " " + clsName.toUpperCase().trim();
          aDBImpl.addToUpdatesCache("Cache", "Data-Admin-DB-Table", pzInsKey, "false&pyRuleSet=", false, true);
        }
      }
      // Runs on both paths, after the post-success steps when there are any.
      aDBImpl.getReporterStack().pop(reporter);
    }
    return success;
  }
  
  /**
   * Casts the bridge's connection manager to the JDBC manager type, passing true for both flags.
   */
  private static JdbcConnectionManager getConnectionManager(IPRThread thread)
    throws DatabaseException
  {
    return (JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, thread);
  }
  
  /**
   * Generates add-column SQL for the table mapped to aIndexName, appends it to aSQL, and then runs
   * the full text of aSQL as a single statement. A DatabaseException is logged and turns into a
   * false result instead of being thrown.
   */
  static boolean executeDBAddIndexColumns(DatabaseImpl aDBImpl, String aIndexName, List aProperties, Appendable aSQL)
  {
    Reporter reporter = aDBImpl.getReporterStack().push("execute Add Columns to Database Table");
    Boolean success = true;
    try
    {
      EngineDatabaseTable indexTable = DataProviderBridge.get().getClassMap().getTableName(aIndexName, aDBImpl);
      String dbName = indexTable.getDBName();
      DatabaseConnectionImpl connection = null;
      JdbcConnectionManager gConnectionManager = getConnectionManager(aDBImpl.getThread());
      String adminUserName;
      String adminPassword;
      try
      {
        DatabaseConfiguration dbConfig = gConnectionManager.getDBConfig(dbName);
        adminUserName = dbConfig.getAdminUserName();
        adminPassword = dbConfig.getAdminPassword();
        DatabaseInformation dbInfo = aDBImpl.getDBInfo(dbName);
        // This connection is returned in the finally below, before the DDL runs on connections
        // that the executor obtains itself.
        connection = (DatabaseConnectionImpl)aDBImpl.getConnectionStore().getConnection(dbName);
        
        DatabaseTableKey tableKey = new DatabaseTableKey(indexTable);
        TableInformation tableInfo = TableInformationMapImpl.getDBTableMap().get(tableKey, aDBImpl);
        
        // The SQL generator is chosen from the database information, so the add-column syntax
        // follows that database's type.
        SQLGenerator stmtGenerator = SQLSelector.getSQLGenerator((DatabaseInformationImpl)dbInfo);
        try
        {
          aSQL.append(stmtGenerator.getAddColumnSQL(indexTable
          

            .getFullyQualifiedTableName(), aIndexName, tableInfo, aProperties, aDBImpl));
        }
        catch (IOException ignore)
        {
          // An IOException from the Appendable is only logged, and execution continues with
          // whatever text aSQL already holds.
          oLog.info(ignore);
        }
      }
      finally {
        if (connection != null) {
          aDBImpl.getConnectionStore().returnConnection(connection, dbName);
        }
      }
      // Passing null metadata makes the schema-change notice apply to the whole database.
      executeDBSchemaUpdates(aDBImpl, Collections.singletonList(aSQL.toString()), dbName, adminUserName, adminPassword, null, true);
    }
    catch (DatabaseException ex)
    {
      oLog.error("Error occured while trying to add Index columns for an property", ex);
      success = false;
    } finally {
      aDBImpl.getReporterStack().pop(reporter);
    }
    return success.booleanValue();
  }
  

  /**
   * For each ALTER TABLE statement, takes the third space-separated token as the table name, drops
   * everything up to the first dot, and collects every class mapped to that table. An SQLException
   * stops the scan, and the classes found so far are returned.
   */
  private static Set<String> getAffectedSchemaClasses(DatabaseImpl aDBImpl, List<IDDLExecutionWrapper> aSQL, DataStoreConnection aConnection)
  {
    // Fallback used when the Data-Admin-DB-Table mapping cannot be resolved.
    String tableName = "pr4_base";
    try
    {
      tableName = DataProviderBridge.get().getClassMap().getTableName("Data-Admin-DB-Table", aDBImpl).getFullyQualifiedTableName();
    }
    catch (DatabaseException ex)
    {
      oLog.warn("The Class to Table Mapping (Data-Admin-DB-Table) is not defined in this system--assuming Class to Table mappings are stored in table pr4_base", ex);
    }
    Set<String> affectedClasses = new HashSet();
    // The query selects pyClassName for rows of class Data-Admin-DB-Table whose pyTableName equals
    // the bound parameter.
    String sqlQuery = StringUtils.concat(0, "SELECT pyClassName", " AS \"pyClassName", "\" FROM " + tableName, " WHERE pxObjClass", " = 'Data-Admin-DB-Table", "' AND pyTableName", " = ?");
    try
    {
      for (Iterator ddlItr = aSQL.iterator(); ddlItr.hasNext();)
      {
        DatabasePreparedStatement stmt = null;
        try
        {
          // A statement is prepared for every DDL entry, including those that are not ALTERs, and
          // each one is closed in the finally below.
          stmt = aConnection.prepareStatement(sqlQuery, "Data-Admin-DB-Table", "select", tableName);
          String sql = ((IDDLExecutionWrapper)ddlItr.next()).getStatement();
          if (sql.toLowerCase().startsWith("alter"))
          {
            String[] arr = sql.split(" ");
            // The split is on single spaces, so "ALTER  TABLE t" with two spaces gives an empty
            // second token and is only logged as unparseable.
            if ((arr.length < 3) || (!"alter".equalsIgnoreCase(arr[0])) || (!"table".equalsIgnoreCase(arr[1])))
            {
              oLog.warnForced("Unable to parse DDL: " + sql);
            }
            else
            {
              String table = arr[2].trim();
              int dotIndex = table.indexOf('.');
              // For "ALTER TABLE data.pr_other ADD x" the token "data.pr_other" becomes
              // "pr_other"; with "a.b.c" only the part after the first dot, "b.c", is kept.
              if (dotIndex > -1) {
                table = table.substring(dotIndex + 1, table.length());
              }
              stmt.setString(1, table);
              DatabaseResultSetAPI results = null;
              try
              {
                results = stmt.executeQuery();
                // Several classes can map to one table, and all of them are added; the set removes
                // duplicates.
                while (results.next())
                {
                  String className = results.getString("pyClassName");
                  affectedClasses.add(className);
                }
              }
              finally
              {
                if (results != null) {
                  try
                  {
                    results.close();
                    results = null;
                  }
                  catch (SQLException e)
                  {
                    oLog.error("Unable to close ResultSet.", e);
                  } finally {
                    results = null;
                  }
                }
              }
            }
          }
        }
        finally
        {
          if (stmt != null) {
            try
            {
              stmt.close();
              stmt = null;
            }
            catch (SQLException e)
            {
              oLog.error("Unable to close PreparedStatement.", e);
            } finally {
              stmt = null;
            }
          }
        }
      }
    }
    catch (SQLException e)
    {
      oLog.error("Unable to determine classes affected by ALTER statements.", e);
    }
    return affectedClasses;
  }
  
  /**
   * Writes one change-log entry per wrapper according to its operation type, and commits the
   * thread's database after each wrapper. Failures are logged and never thrown.
   */
  private static void logSchemaMetadata(DatabaseImpl aDBImpl, List<IDDLExecutionWrapper> aDDLList, boolean aSuccess, String aDbName, IPRThread aThread)
  {
    DatabaseInformation dbInfo = null;
    try
    {
      dbInfo = aDBImpl.getDBInfo(aDbName);
    }
    catch (DatabaseException dbE)
    {
      oLog.error(dbE);
    }
    // Logging is skipped only when database type 1 is combined with a failed run; if the database
    // information cannot be loaded, logging still goes ahead.
    if ((dbInfo != null) && (dbInfo.getDatabaseType() == 1) && (!aSuccess)) {
      return;
    }
    for (IDDLExecutionWrapper aDDL : aDDLList) {
      try
      {
        String operation = aDDL.getOperation();
        oLog.debug("The schema operation logged for metadata " + operation);
        oLog.debug("Schema metadata to be logged TableName: " + aDDL.getTableName() + " ColumnName: " + aDDL.getColumnName() + " IndexName: " + aDDL
        
          .getIndexName() + " ExecutionSource: " + aDDL.getExecutionSource());
        // Returns from the whole method, so later wrappers are not logged, although the finally
        // commit still runs for this one.
        if (operation == null) {
          return;
        }
        // The change log is chosen by the wrapper's own database name, not by aDbName.
        IChangeLog metadataLogger = ChangeLogImpl.getInstance(aDDL.getDatabaseName());
        if (operation.equals(ChangeLogConstants.operationType.CREATE_TABLE.toString())) {
          metadataLogger.logCreateTable(aDDL.getTableName(), null, aDDL.getExecutionSource());
        } else if (operation.equals(ChangeLogConstants.operationType.DROP_TABLE.toString())) {
          metadataLogger.logDropTable(aDDL.getTableName(), aDDL.getExecutionSource());
        } else if (operation.equals(ChangeLogConstants.operationType.ADD_COLUMN.toString())) {
          metadataLogger.logAddColumn(aDDL.getTableName(), aDDL.getColumnName(), null, aDDL.getExecutionSource(), false);
        } else if (operation.equals(ChangeLogConstants.operationType.DROP_COLUMN.toString())) {
          metadataLogger.logDropColumn(aDDL.getTableName(), aDDL.getColumnName(), aDDL.getExecutionSource());
        } else if (operation.equals(ChangeLogConstants.operationType.MODIFY_COLUMN.toString())) {
          metadataLogger.logModifyColumn(aDDL.getTableName(), aDDL.getColumnName(), null, aDDL.getExecutionSource());
        } else if (operation.equals(ChangeLogConstants.operationType.CREATE_INDEX.toString())) {
          // Operation values other than these six fall through without logging anything.
          metadataLogger.logCreateIndex(aDDL.getTableName(), aDDL.getColumnsForIndex(), aDDL.getIndexName(), aDDL.getExecutionSource());
        }
      } catch (Exception e) {
        oLog.error("Exception in logging the metadata for schema execution", e);
      }
      finally
      {
        try
        {
          // Commits after every wrapper, including those that failed or matched no operation.
          aThread.getDatabase().commit();
        }
        catch (DatabaseException e) {
          oLog.error("Exception in commiting the metadata for schema execution", e);
        }
      }
    }
  }
  

  /**
   * Strings are wrapped in new DDLExecutionWrapper objects, DDLExecutionWrapper instances are kept
   * as they are, and any other element type is logged and skipped. The boolean result of the
   * executor is discarded, so failures show up only as an exception.
   */
  static void executeDBSchemaUpdates(DatabaseImpl aDBImpl, List aSQL, String aDBName, String aUserName, String aPassword, DDLMetaDataInfo aDDLInfo, boolean logError)
    throws DatabaseException
  {
    List<IDDLExecutionWrapper> ddl = new ArrayList();
    Iterator iter = aSQL.iterator();
    while (iter.hasNext()) {
      Object element = iter.next();
      if ((element instanceof String)) {
        ddl.add(new DDLExecutionWrapper((String)element));
      } else if ((element instanceof DDLExecutionWrapper)) {
        ddl.add((DDLExecutionWrapper)element);
      } else {
        oLog.warnForced("Database.executeDBSchemaUpdates() does not support objects of type " + element
        


          .getClass().getName() + ", skipping.");
      }
    }
    executeDBSchemaDDL(aDBImpl, ddl, aDBName, aUserName, aPassword, aDDLInfo, logError);
  }
  

  /**
   * Without metadata the schema change is noted for the whole database; with metadata it is
   * narrowed to that class and table.
   */
  private static void handleSchemaUpdates(String aDBName, DDLMetaDataInfo aDDLInfo)
  {
    if (aDDLInfo == null) {
      DataProviderBridge.get().getClassMap().noteDBSchemaChange(aDBName);
    } else {
      DataProviderBridge.get().getClassMap().noteDBSchemaChange(aDBName, aDDLInfo.getClassName(), aDDLInfo.getTableName());
    }
  }
}
