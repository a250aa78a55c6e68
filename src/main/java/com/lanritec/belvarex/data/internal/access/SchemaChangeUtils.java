package com.lanritec.belvarex.data.internal.access;

import com.google.common.base.Strings;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SchemaChangeUtils
{
  private static final String    VERSION  = ModuleVersion.register("$Id: SchemaGenerationUtils.java 191442 2016-05-06 13:18:56Z AlexRiver $");
  
  static final LogHelper oLog = new LogHelper(SchemaChangeUtils.class);

  private static String dbName = null;
  
  static
  {
    try
    {
      // Resolved once when the class loads; on failure it stays null and every later connection
      // lookup and release uses that null name.
      dbName = DataProviderBridge.get().getConnectionManager().getBaseDBName();
    }
    catch(Exception e)
    {
      oLog.error("Exception getting base db name", e);
    }
  }
  
  
  /**
   * Fills three maps keyed by upper-cased index name: its columns, its owning table, and its
   * pyColumnName. Entries are added or overwritten, never cleared, so callers pass fresh maps.
   */
  public static void loadIndexInfoFromChangeLog(IPRThread aThread, Map<String, Set<String>> aIndColMap, Map<String, DatabaseTable> autoIndTblMap, Map<String, String> aIndColHsh, boolean onlyShipped) throws DatabaseException
  {
    ClipboardPage autoIndexes = aThread.createPage("Code-Pega-List","");
    autoIndexes.putString("pyObjClass","Log-System-Schema-Index");
    // A maximum of zero is passed so the list is not capped.
    autoIndexes.putString("pyMaxRecords","0");
    
    // always add this condition
    addListCondition("pxObjClass","=","Log-System-Schema-Index", autoIndexes);
    // Keeps only the latest change-log entry per index, so older changes do not contribute stale
    // columns.
    addListCondition("pyLatest", "=", "1", autoIndexes);
    
    if (onlyShipped)
    { 
      addListCondition("pyChangeSource", "=", "PRPC-Shipped", autoIndexes);
    }
    
    aThread.getDatabase().list(autoIndexes, false);
    
    ClipboardProperty pxResultsPG = autoIndexes.getProperty("pxResults");
    // A missing result list is treated as zero rows, so the loop below does not run.
    int instancesSize = (pxResultsPG == null) ? 0 : pxResultsPG.size();

    // Clipboard page lists are 1-based, hence 1 through size inclusive.
    for (int i = 1; i <= instancesSize; i++)
    {
      ClipboardPage indexPage = pxResultsPG.getPageValue(i);
      String indexName = indexPage.getString("pyIndexName");
      ClipboardProperty indCols = indexPage.getProperty("pyIndexedColumns");
      for (ClipboardProperty indCol : indCols)
      {
        // Both index and column names are upper-cased so lookups match database metadata
        // regardless of case.
        addToMap(aIndColMap, indexName.toUpperCase(), indCol.getStringValue().toUpperCase());
        // Rewritten with the same value for every indexed column; only the last write counts.
        aIndColHsh.put(indexName.toUpperCase(), indexPage.getString("pyColumnName"));
      }
      // The database name is passed for both of the first two arguments.
      DatabaseTableImpl dt = new DatabaseTableImpl(indexPage.getString("pyDatabaseName"), indexPage.getString("pyDatabaseName"), "", indexPage.getString("pySchemaName"), indexPage.getString("pyTableName"), null);

      autoIndTblMap.put(indexName.toUpperCase(), dt);
    }
  }
  
  public static void addListCondition(String aProperty, String aOperation, String aValue, ClipboardPage aListPage)
  {
    ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");
    ClipboardPage    nameConditionPage     = ClipboardPageFactory.acquire();
    nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
    nameConditionPage.putString("pyConditionFieldName", aProperty);
    nameConditionPage.putString("pyConditionOperation", aOperation);
    nameConditionPage.putString("pyConditionValue1", aValue);
    conditionListProperty.add(nameConditionPage);
  }
  
  /**
   * Groups column names under a key; the TreeSet keeps them sorted and drops duplicates, e.g.
   * adding C then A then C gives [A, C].
   */
  public static void addToMap(Map<String, Set<String>> addedColumns, String tableName, String columnName)
  {
    Set<String> columns = null;

    if (!addedColumns.containsKey(tableName))
    {
      columns = new TreeSet<String>();
      addedColumns.put(tableName, columns);
    }
    columns = addedColumns.get(tableName);
    columns.add(columnName);
  }
  
  /**
   * Same grouping as above keyed by table object, so the table's equals and hashCode decide which
   * entries merge.
   */
  public static void addToMap(Map<DatabaseTable, Set<String>> droppedColumns, DatabaseTableImpl dbTable, String columnName)
  {
      Set<String> columns = null;
      if (!droppedColumns.containsKey(dbTable))
      {
        columns = new TreeSet<String>();
        droppedColumns.put(dbTable, columns);
      }
      columns = droppedColumns.get(dbTable);
      columns.add(columnName);
  }
  
  /**
   * Gets a connection to the base database from the thread's connection store.
   * 
   * @return a connection to the base database
   * @throws DatabaseException
   */
  public static DatabaseConnectionImpl getConnection(IPRThread gThread) throws DatabaseException
  {
    // Uses the base database name resolved at class load.
    return (DatabaseConnectionImpl)((EngineDatabase) gThread.getDatabase()).getConnectionStore()
        .getConnection(dbName);
  }
  
  /**
   * Handles any Oracle function-based indexes that may exist in the database, by adding any special Oracle columns to the list of columns for the index
   * @throws SQLException 
   */
  public static void handleOracleFunctionalIndexes(DatabaseConnectionImpl aConn, Map<String, Set<String>> aIndexColMap) throws DatabaseException, SQLException
  {
    // query to find the column expressions for all function-based indexes
    String functionalIndQuery = "select a.index_name,a.column_expression as \"IND\",b.column_name from all_ind_expressions a ,all_ind_columns b where a.index_name=b.index_name and a.column_position=b.column_position";
    ResultSet rs = null;
    Statement stmt = null; 
    try
    {
      stmt = aConn.createStatement();
      rs = stmt.executeQuery(functionalIndQuery);
      while (rs.next())
      {
        // Keys are upper-cased to match the names stored by loadIndexInfoFromChangeLog.
        Set<String> colSet = aIndexColMap.get(rs.getString(1).toUpperCase());

        // Only indexes already known in the map are adjusted
        if (colSet != null)
        {
          // read the expression of the function based index
          String newCol;
          // The expression column is a LONG, so it is read as a stream rather than with getString.
          newCol = convertLongToString(rs.getAsciiStream(2));
          // If the expression is surrounded by double quotes, remove them
          newCol = removeDoubleQuotes(newCol);

          // add the function based index instead to the list of columns for the index
          colSet.add(newCol.toUpperCase());
          // remove the original column that doesn't contain the function
          colSet.remove(rs.getString(3).toUpperCase());
        }
      }
    }
    finally
    {
      try
      {
        if (rs != null)
        {
          rs.close();
        }
      }
      catch (SQLException e)
      {
        oLog.error(e, e);
      }
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }
      }
      catch (SQLException e)
      {
        oLog.error(e, e);
      }
    }
  }
  
  /**
   * Strips one pair of surrounding quotes, e.g. "\"COL\"" becomes COL. Strings of length 2 or
   * less, including a bare pair of quotes, come back unchanged.
   */
  private static String removeDoubleQuotes(String newCol)
  {
    if(newCol.length() <=1 )
    {
      return newCol;
    }
    if(newCol.startsWith("\"") && newCol.endsWith("\"") && newCol.length()>2)
    {
      return newCol.substring(1, newCol.length()-1);
    }
    return newCol;
  }
  
  /**
   * Converts a LONG to a String and returns it
   * e.g. Oracle's can't return indexed columns as a
   *      string, so Oracle stores indexed columns as 
   *      a 'long'.  This converts that long into a String
   * 
   * @param aCharStream the stream that has the long in it
   * 
   * @return rString the String passed back 
   */
  public static String convertLongToString(InputStream aCharStream)
  {
    String rString = null;
    StringBuilder sb = StringBuilderFactory.acquire(256);
    int c;
    try 
    {
      while ((c = aCharStream.read()) != -1) 
      {
          sb.append((char)c);
      }
    }
    catch(Exception e)
    {
      oLog.error("Couldn't convert Oracle LONG to String", e);
    }
    // Hands the pooled builder back; sb must not be used after this.
    rString = StringBuilderFactory.exchangeForString(sb);

    return rString;
  }
  
  /**
   * Releases the given connection back to the connection store.
   * 
   * @param aConn the connection to release
   * 
   */
  public static void releaseConnection(IPRThread gThread, DatabaseConnectionImpl aConn) 
  {
    // A null connection is ignored, so this can sit in a finally block whether or not acquisition
    // succeeded.
    if (aConn != null)
    {
      ((EngineDatabase) gThread.getDatabase()).getConnectionStore()
          .returnConnection(aConn, dbName);
    }
  }
  
  /**
   * Cleanly closes the resources associated with the
   * SQL call.
   * 
   * @param rs the result set to close
   * @param stmt the PreparedStatement to close
   */
  public static void closeResources(DatabaseResultSetAPI rs, DatabasePreparedStatement stmt)
  {
    // softly close, don't format the stack trace but
    // put it in the log
    try
    {
      if (rs != null)
      {
        rs.close();
      }
    }
    catch(Exception ex)
    {
       oLog.error(ex);
    }
    finally
    {
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }
      }
      catch(Exception ex)
      {
        oLog.error(ex);
      }
    }
  }
  
  // Builds the schema prefix; when no schema name is given, the default schema is taken from the
  // database information
  public static String generateSchemaPrefix(String aDatabaseName, String aSchemaName, Database db)
  {
    return prefixSchema(getSchemaName(aDatabaseName, aSchemaName, db));
  }
  
  public static String prefixSchema(String aSchemaName)
  {
    // Null or empty gives "", otherwise a dot is appended, e.g. "data" becomes "data.".
    return (Strings.isNullOrEmpty(aSchemaName))? "" : aSchemaName + ".";
  }

  /**
   * An explicit schema name wins; otherwise the database's default schema is used. Any failure
   * while looking it up yields "", so the prefix becomes empty.
   */
  public static String getSchemaName(String aDatabaseName, String aSchemaName, Database db)
  {
        String rSchema = aSchemaName;
        try
        {
          if (Strings.isNullOrEmpty(aSchemaName))
          {
              DatabaseInformationImpl dbInfo = (DatabaseInformationImpl)db.getDBInfo(aDatabaseName);
              rSchema = dbInfo.getDefaultSchema();
          }
        }
        catch(Exception dbe)
        {
            oLog.warn("Unable to retrieve database information for '" + aDatabaseName + "' -- will attempt to use default schema.");
            rSchema = "";
        }
        return rSchema;
  }
  
  /**
   * True only when an admin user exists and differs from the base user; a lookup failure gives
   * null, which counts as no admin.
   */
  public static boolean isAdminConnectionSpecified(String aDBName)
  {
    String adminUserName = getDBUserName(aDBName, true);

    String baseUserName = getDBUserName(aDBName, false);

    // If admin user name is empty then we'll use the base user name instead, so effectively there is no admin specified
    if (Strings.isNullOrEmpty(adminUserName))
    {
      return false;
    }
    return !adminUserName.equals(baseUserName);
  }
  
  /**
   * Falls back to the base user when the admin user is null or empty; may still return null if
   * that lookup fails too.
   */
  public static String getUserThatExecutesSchemaChanges(String aDBName)
  {
    String adminUserName = getDBUserName(aDBName, true);

    //  If admin user is empty then we'll use the base user instead.
    return Strings.isNullOrEmpty(adminUserName) ? getDBUserName(aDBName, false) : adminUserName;
  }
  
  /**
   * Returns null when no connection is available or on any error; the connection is always handed
   * back in finally.
   */
  public static String getDBUserName(String dbName, boolean useAdmin)
  {

    DatabaseConnectionImpl adminConn = null;
    ConnectionManager connMgr = null;

    try
    {
      connMgr = DataProviderBridge.get().getConnectionManager(true, true, null);

      adminConn = ((JdbcConnectionManager) connMgr).getConnection(dbName, null, false, useAdmin);

      if (adminConn == null)
      {
        return null;
      }

      return adminConn.getMetaData(null).getUserName();

    }
    catch (Exception e)
    {
      oLog.error("Exception caught determining connection user", e);
      return null;
    }
    finally
    {
      if(connMgr != null && adminConn != null)
      {
        (connMgr).returnConnection(adminConn);
      }
    }

  }

  
}
