/*
 * Writes bootstrap instance pages straight to the base rule table and, for keys that start with
 * "RULE-", also to the pr4_rule_vw summary table, all over one connection with autocommit switched
 * off. The constructor looks up both tables' metadata once and builds six SQL strings (insert,
 * update and delete for each table) along with the matching lists of bind columns. The first call
 * to save, update or delete opens the connection and prepares all six statements. Each later call
 * fills in and runs them, taking a savepoint first so that a duplicate-key failure undoes only
 * that one statement. The caller must finish with commit and then destroy; destroy closes the
 * statements, restores autocommit and returns the connection.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.Bootstrap;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.RuleSummaryUtils;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Saves, updates, and deletes instances of bootstrap rules outside of the general Save, Commit, and Delete pipelines.
 * </p>
 *
 * <p>
 * Uses a connection in non-autocommit mode. The insert, update, and delete PreparedStatements are prepared on the first
 * call to <code>save</code>, <code>update</code> or <code>delete</code>. After all of the bootstrap rules are processed,
 * call <code>commit</code>, followed by <code>destroy</code>.
 * </p>
 */
public final class BootstrapImpl implements Bootstrap
{
  /** SQL state class for an integrity-constraint violation. */
  private final static String SQL_STATE_UNIQUE_CONSTRAINT_ERROR = "23";

  /**
   * Registers this file's version.
   */
  private static final String VERSION = ModuleVersion.register("$Id: BootstrapImpl.java 191442 2016-05-06 13:18:56Z sampleuser $");

  private static final LogHelper oLog = new LogHelper(BootstrapImpl.class);

  /**
   * Summary table that gets a row next to the base-table row, but only for keys starting with
   * "RULE-".
   */
  private static final String RULE_VIEW_TABLE_NAME = "pr4_rule_vw";

  /**
   * Properties saved to the base rule table.
   */
  private static final String[] oBasePropertyNames = {"pxHostId", "pxCreateDateTime", "pxCreateOpName", "pxCreateOperator", "pxCreateSystemID",
      "pxHostId", "pxInsId", "pxInsName", "pxObjClass", "pxUpdateDateTime", "pxUpdateOpName", "pxUpdateOperator", "pxUpdateSystemID",
      "pyApplet", "pyAppletHarness", "pyBaseRule", "pyCategory", "pyCircumstanceDateProp", "pyCircumstanceDateVal", "pyCircumstanceProp",
      "pyCircumstanceVal", "pyClassGroup", "pyClassGroupIndicator", "pyClassInheritance", "pyClassName", "pyClassType", "pyDatabaseName",
      "pyDerivesFrom", "pyFormType", "pyInitialVersion", "pyLabel", "pyMethodStatus", "pyReportDatabaseName", "pyRuleAvailable",
      "pyRuleEnds", "pyRuleName", "pyRuleResolution", "pyRuleSet", "pyRuleSetVersion", "pyRuleStarts", "pySortDateCircumWithinRSMajor",
      "pyTableName", "pzInsKey", "pzChecksum", "pzPVStream", "pyRuleSetName", "pzRuleSetVersionMajor", "pzRuleSetVersionMinor",
      "pzRuleSetVersionPatch", "pxSaveDateTime", "pyCircumstanceType", "pyIsCoreClass"};

  /**
   * Obtained once in the constructor; used for table metadata, to open the working connection and
   * to hand it back in destroy.
   */
  private final ConnectionManager mConnectionManager;

  /**
   * SQL text is built once in the constructor and turned into prepared statements by
   * initConnection; the base-table insert/update/delete strings come first, then the summary-table
   * ones.
   */
  private final String mInsertInstanceStmt;

  private final String mUpdateInstanceStmt;

  private final String mDeleteInstanceStmt;

  private final String mRuleViewInsertInstanceStmt;

  private final String mRuleViewUpdateInstanceStmt;

  private final String mRuleViewDeleteInstanceStmt;

  /**
   * Bind columns in table column order, without pxCommitDateTime, so the i-th entry feeds the i-th
   * "?" of mInsertInstanceStmt.
   */
  private final List mInsertColumnInsertList;

  /**
   * Insert columns followed by pzInsKey, matching the SET markers and then the trailing "where
   * pzInsKey = ?" of mUpdateInstanceStmt.
   */
  private final List mUpdateColumnInsertList;

  /**
   * One pzInsKey column, for the single marker of the delete statement.
   */
  private final List mDeleteColumnInsertList;

  /**
   * Summary-table bind list, built by the same rules as mInsertColumnInsertList but from the map
   * that RuleSummaryUtils supplies.
   */
  private final List mRuleViewInsertColumnInsertList;

  /**
   * Summary insert columns plus a trailing key column, in the same order as
   * mRuleViewUpdateInstanceStmt.
   */
  private final List mRuleViewUpdateColumnInsertList;

  /**
   * One key column for the summary delete.
   */
  private final List mRuleViewDeleteColumnInsertList;

  /**
   * Metadata for the base rule table; it supplies the column order, the identifier case, the
   * tenant flag and the qualified name.
   */
  private final TableInformationImpl mTableInfo;

  /**
   * Metadata for pr4_rule_vw, looked up the same way as the base table.
   */
  private final TableInformationImpl mRuleViewTableInfo;

  /**
   * Stays null until the first save, update or delete; that null check is what triggers
   * initConnection, and destroy does nothing while it is still null.
   */
  private DatabaseConnectionImpl mCurrentConnection = null;

  /**
   * All six prepared statements are created together in initConnection and closed in destroy.
   */
  private DatabasePreparedStatement mCurrentInsertStmt = null;

  private DatabasePreparedStatement mCurrentUpdateStmt = null;

  private DatabasePreparedStatement mCurrentDeleteStmt = null;

  private DatabasePreparedStatement mCurrentRuleViewInsertStmt = null;

  private DatabasePreparedStatement mCurrentRuleViewUpdateStmt = null;

  private DatabasePreparedStatement mCurrentRuleViewDeleteStmt = null;

  /**
   * Set just before the most recent base-table statement runs; checkForDuplicates rolls back to it
   * when that statement hits a duplicate key.
   */
  private Savepoint currentRuleSavePoint;

  /**
   * Set just before the most recent summary-table statement; the duplicate handling for summary
   * rows rolls back to it.
   */
  private Savepoint currentRuleViewSavePoint;

  /**
   * Autocommit setting the connection had before initConnection turned it off; destroy puts it
   * back before returning the connection.
   */
  private boolean originalCommitFlag;



  /** Creates an instance whose insert statements carry no append hint. */
  public BootstrapImpl() throws DatabaseException
  {
    // Delegates so that both constructors build the same state.
    this(false);
  }

  /**
   * @param useAppendHint
   *          whether insert statements carry an append hint
   */
  public BootstrapImpl(boolean useAppendHint) throws DatabaseException
  {
    // Get the connection manager.

    mConnectionManager = DataProviderBridge.get().getConnectionManager(true, false, null);

    // Shared table-metadata map; it is initialized with the connection manager before getTableInfo
    // looks anything up in it.
    TableInformationMapImpl dbTableMap = TableInformationMapImpl.getDBTableMap();

    dbTableMap.init(mConnectionManager);

    // Must be assigned before getBaseTablePropertyMap runs, because that method reads the
    // identifier case and the tenant flag from mTableInfo.
    mTableInfo = getTableInfo(mConnectionManager, dbTableMap, mConnectionManager.getBaseTableName());

    // Uses the same database, catalog and schema as the base table, and only a different table
    // name.
    mRuleViewTableInfo = getTableInfo(mConnectionManager, dbTableMap, RULE_VIEW_TABLE_NAME);

    // Build and save statements used to insert new instance records,
    // update existing records, and delete records.

    Map propertyMap = getBaseTablePropertyMap();
    // The base-table map comes from a fixed property list, while the summary-table map comes from
    // RuleSummaryUtils based on the summary table's own metadata.
    Map ruleViewTableMap = getRuleViewTablePropertyMap(mRuleViewTableInfo);

    // Save columns in a List in preparation for setting them in the insert
    // statements.

    mInsertColumnInsertList = getColumnList(mTableInfo, propertyMap);
    // Each list keeps only the columns that its map covers, so a column with no matching property
    // gets neither a marker nor a binding.
    mRuleViewInsertColumnInsertList = getColumnList(mRuleViewTableInfo, ruleViewTableMap);

    // Save columns in a List to be used in the update statement
    
    mUpdateColumnInsertList = new ArrayList();
    // The binding order must follow getUpdateSQLStatement: first the SET columns in table order,
    // then the key. For example, "set a=?, b=? where pzInsKey=?" binds [a, b, pzInsKey].
    mUpdateColumnInsertList.addAll(mInsertColumnInsertList);
    // The key is appended last because the WHERE clause holds the final marker.
    mUpdateColumnInsertList.add(new Column(mTableInfo.getColumn("pzInsKey"), "pzInsKey"));
    
    // Save Column in a list to be used in the delete statement
    
    mDeleteColumnInsertList = new ArrayList();
    // The delete statement has exactly one marker, the key.
    mDeleteColumnInsertList.add(new Column(mTableInfo.getColumn("pzInsKey"), "pzInsKey"));
    
    mRuleViewUpdateColumnInsertList = new ArrayList();
    // Reuses the summary insert columns as the SET list, so its order matches the SET clause that
    // getUpdateSQLStatement builds from the same table and map.
    mRuleViewUpdateColumnInsertList.addAll(mRuleViewInsertColumnInsertList);
    mRuleViewUpdateColumnInsertList.add(new Column(mTableInfo.getColumn("pzInsKey"), "pzInsKey"));
    
    // Save Column in a list to be used in the delete statement for the rule view
    
    mRuleViewDeleteColumnInsertList = new ArrayList();
    // This single-key list is built alongside mDeleteColumnInsertList, which the summary delete
    // path binds with.
    mRuleViewDeleteColumnInsertList.add(new Column(mTableInfo.getColumn("pzInsKey"), "pzInsKey"));
    
    // Build the insert, update and delete statements

    mInsertInstanceStmt = getSQLStatement(mTableInfo, propertyMap, useAppendHint);
    // Built from the same table info and map as the bind lists, so the markers line up.
    // pxCommitDateTime gets a database date-time expression in place of a marker, which is why it
    // is missing from the lists.
    mUpdateInstanceStmt = getUpdateSQLStatement(mTableInfo, propertyMap);
    mDeleteInstanceStmt = getDeleteSQLStatement(mTableInfo);
    
    // Summary statements use the same builders, so the same rules apply to them: only mapped
    // columns, a database-set pxCommitDateTime and the append hint on insert only.
    mRuleViewInsertInstanceStmt = getSQLStatement(mRuleViewTableInfo, ruleViewTableMap, useAppendHint);
    mRuleViewUpdateInstanceStmt = getUpdateSQLStatement(mRuleViewTableInfo, ruleViewTableMap);
    mRuleViewDeleteInstanceStmt = getDeleteSQLStatement(mRuleViewTableInfo);
    
  }

  /** Initialize connection for insert, update, delete SQL statement */
  private void initConnection() throws SQLException, DatabaseException
  {
    // Get a new database connection.

    mCurrentConnection = (DatabaseConnectionImpl)mConnectionManager.getConnection(((JdbcConnectionManager)DataProviderBridge.get()
        .getConnectionManager(true, true, null)).getBaseDBName(), null, false);
    // Changes are committed only by an explicit commit().
    originalCommitFlag = mCurrentConnection.getAutoCommit();
    // Nothing persists until commit() is called, and the setSavepoint calls in the save, update
    // and delete paths need a connection that is not in autocommit mode.
    mCurrentConnection.setAutoCommit(false);

    // All six statements are prepared here, whichever operation caused the first call, so any
    // later mix of save, update and delete reuses them.
    mCurrentInsertStmt = mCurrentConnection.prepareStatement(mInsertInstanceStmt, null, DatabasePreparedStatementImpl.sSQLInsert, mTableInfo
        .getName().getFullyQualifiedTableName());
    mCurrentRuleViewInsertStmt = mCurrentConnection.prepareStatement(mRuleViewInsertInstanceStmt, null, DatabasePreparedStatementImpl.sSQLInsert,
        mRuleViewTableInfo.getName().getFullyQualifiedTableName());

    mCurrentUpdateStmt = mCurrentConnection.prepareStatement(mUpdateInstanceStmt, null, DatabasePreparedStatementImpl.sSQLUpdate, mTableInfo
        .getName().getFullyQualifiedTableName());
    mCurrentRuleViewUpdateStmt = mCurrentConnection.prepareStatement(mRuleViewUpdateInstanceStmt, null, DatabasePreparedStatementImpl.sSQLUpdate,
        mRuleViewTableInfo.getName().getFullyQualifiedTableName());
    
    mCurrentDeleteStmt = mCurrentConnection.prepareStatement(mDeleteInstanceStmt, null, DatabasePreparedStatementImpl.sSQLDelete, mTableInfo
        .getName().getFullyQualifiedTableName());
    mCurrentRuleViewDeleteStmt = mCurrentConnection.prepareStatement(mRuleViewDeleteInstanceStmt, null, DatabasePreparedStatementImpl.sSQLDelete,
        mRuleViewTableInfo.getName().getFullyQualifiedTableName());
    
  }

  /**
   * Get Map of column/property pairs for the given table.
   * 
   * @param tableInfo
   *          - Table information
   * @return Map of column/property pairs for the given table.
   */
  private Map getRuleViewTablePropertyMap(TableInformationImpl tableInfo)
  {
    // The column-to-property pairs for the summary table are wholly decided by RuleSummaryUtils.
    return RuleSummaryUtils.getColumnPropertyMapForRuleSummary(tableInfo);
  }

  /**
   * Return a Map from column names to property names for the base table.
   * 
   * @return Map of column/property pairs
   */
  private Map getBaseTablePropertyMap()
  {
    // Keys are the property names formatted to the base table's identifier case, so they match the
    // column names that getSQLStatement and getColumnList look up; the values keep the property
    // spelling used on the page.
    Map propertyMap = new HashMap();
    for (String propertyName : oBasePropertyNames)
    {
      propertyMap.put(DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(propertyName, mTableInfo.getIdentifierCase()), propertyName);
    }
    // pzTenantId is mapped only when the table reports a tenant column, so tables without one
    // never get that column in their SQL.
    if (mTableInfo.hasTenantId())
    {
      propertyMap.put(DatabaseInformationImpl.formatDBIdentifierWithCorrectCase("pzTenantId", mTableInfo.getIdentifierCase()), "pzTenantId");
    }

    return propertyMap;
  }

  /**
   * Look up the table information for the given table in the base database.
   * 
   * @param tableName
   *          The name of the table.
   * 
   * @return TableInformationImpl for the table.
   */
  private static TableInformationImpl getTableInfo(ConnectionManager connManager, TableInformationMapImpl dbTableMap, String tableName)
      throws DatabaseException, ConfigurationException
  {
    // Describes the table in the base database with the manager's report database, catalog and
    // schema; only tableName changes between the two lookups.
    DatabaseTableImpl baseTable = new DatabaseTableImpl(connManager.getBaseDBName(), connManager.getBaseReportDBName(), connManager
        .getBaseTableCatalog(), connManager.getBaseTableSchema(), tableName, null);
    DatabaseTableKey tableKey = new DatabaseTableKey(baseTable);

    // The map returns a general type, which is cast to the implementation class used throughout
    // this class.
    return (TableInformationImpl)dbTableMap.get(tableKey, null);
  }

  /**
   * Inserts the specified page representing instance data of a bootstrapped object, and for rule instances its rule
   * summary row.
   * 
   * This method does not commit the changes; they are committed by <code>commit()</code>. Call <code>destroy()</code>
   * for proper cleanup.
   * 
   * @param aInstancePage
   * A page containing the data to be saved
   * 
   * @exception com.lanritec.belvarex.pub.database.DatabaseException
   */
  @Override
  public void save(ClipboardPage aInstancePage) throws DatabaseException
  {
    // Any SQLException that reaches this method comes from connection setup or savepoint handling,
    // and is wrapped as a DatabaseException.
    try
    {
      // If this is the first call, then we haven't initialized the
      // connection or statements.

      if (mCurrentConnection == null)
      {
        // Lazily opens the connection and prepares all statements; it runs once per instance,
        // until destroy.
        initConnection();
      }
      //set parsed rule set versions in the rule page only if the key starts with "RULE-"
      setRuleSetVersions(aInstancePage);
      // The version fields must be on the page before saveRulePage binds it, because
      // pzRuleSetVersionMajor, Minor and Patch are base-table properties.
      saveRulePage(aInstancePage);
      // Runs after the rule row; a duplicate summary row is rolled back to its own savepoint, and
      // the rule-row insert stays in the transaction.
      saveDataRuleSummaryPage(aInstancePage);
    }
    catch (SQLException ex)
    {
      throw new DatabaseException(ex, "Error initializing Database parameters");
    }

  }

  /**
   * Splits pyRuleSetVersion into the three pzRuleSetVersion properties; pages whose key does not
   * start with "RULE-" are left unchanged.
   */
  private void setRuleSetVersions(ClipboardPage aInstancePage)
  {
    String pzInskey = aInstancePage.getString("pzInsKey");

    // set parsed rule set versions in the rule page only if the key starts with "RULE-"
    if (pzInskey != null && pzInskey.startsWith("RULE-"))
    {
      String ruleSetVersion = aInstancePage.getString("pyRuleSetVersion");
      String majorVersion = null;
      String minorVersion = null;
      String patchVersion = null;
      // An 8-character value such as "01-02-03" gives major "01", minor "02" and patch "03",
      // skipping the characters at positions 2 and 5. A null value or any other length gives "-1"
      // for all three.
      if (ruleSetVersion != null && ruleSetVersion.trim().length() == 8)
      {
        majorVersion = ruleSetVersion.substring(0, 2);
        minorVersion = ruleSetVersion.substring(3, 5);
        patchVersion = ruleSetVersion.substring(6, 8);
      }
      else
      {
        majorVersion = "-1";
        minorVersion = "-1";
        patchVersion = "-1";
      }
      aInstancePage.putString("pzRuleSetVersionMajor", majorVersion);
      aInstancePage.putString("pzRuleSetVersionMinor", minorVersion);
      aInstancePage.putString("pzRuleSetVersionPatch", patchVersion);
    }
  }

  /**
   * Inserts the summary-table row for "RULE-" keys; other keys write nothing here.
   */
  private void saveDataRuleSummaryPage(ClipboardPage aInstancePage) throws DatabaseException
  {
    String sKey = aInstancePage.getString("pzInsKey");
    // Set values in the insert statement.
    try
    {
      if (sKey != null && sKey.startsWith("RULE-"))
      {
        // The summary row is a StringMap built from the rule page, laid out for the summary
        // table's columns.
        StringMap dataRuleSummaryPage = RuleSummaryUtils.populateDataRuleSummary(aInstancePage, mRuleViewTableInfo);

        boolean isExternal = false;
        boolean isUnicodeHandle = false;
        boolean aIsExternal = isExternal;

        // A ClassSQL describing Data-Rule-Summary as not external, with a tenant column and
        // without rounded-off keys; the mapper gets it together with the bind list and the
        // statement.
        ClassSQL aSQL = new ClassSQLImpl.Builder()
            .setClassName("Data-Rule-Summary")
            .setOpenSql("", "", "", null, null)
            .setInsertSql(null, null)
            .setInsertFromSharedSql(null, null)
            .setUpdateSql(null, null)
            .setMergeSql(null, null)
            .setDeleteSql(null)
            .setTable(null)
            .setExternal(aIsExternal)
            .setHandleSizeAndType(0, isUnicodeHandle)
            .setHasTenantColumn(true)
            .setHasRoundedOffKeys(false).build();

        PageDatabaseMapperImpl.getInstance().fillInSaveStatementWithoutStream(dataRuleSummaryPage, mRuleViewInsertColumnInsertList,
            mCurrentRuleViewInsertStmt, false, mRuleViewTableInfo.getKey(),
            aSQL, null);
        
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Running following SQL to save an instance: " + mRuleViewInsertInstanceStmt + 
              " " + getInsertsAsString(mCurrentRuleViewInsertStmt));
        }
        // Taken right before execute, so rolling back to it undoes only this insert and keeps the
        // base-table insert made just before.
        currentRuleViewSavePoint = mCurrentConnection.setSavepoint("BeforeSavingViewPage");
        mCurrentRuleViewInsertStmt.execute();
      }
    }
    catch (SQLException sqlEx)
    {
      // A duplicate summary row is not an error: it is logged at debug level and undone back to
      // the savepoint.
      if (isDuplicateKeyException(sqlEx))
      {
        oLog.debug("Data-Rule-Summary record with key " + sKey + " already exists");
        try
        {
          mCurrentConnection.rollback(currentRuleViewSavePoint);
        }
        catch (SQLException e)
        {
          throw new DatabaseException(e, "Error Rolling back to previous save point");
        }
      }
      else
      {
        // Other failures go to checkForDuplicates, which finds no duplicate key and throws a
        // DatabaseException carrying the statement text and the bound values.
        checkForDuplicates(sqlEx, aInstancePage, DatabasePreparedStatementImpl.sSQLInsert);
      }
    }
  }

  /**
   * Inserts the base-table row, including the stream column, from the page.
   */
  private void saveRulePage(ClipboardPage aInstancePage) throws DatabaseException
  {
	  aInstancePage.getString("pzInsKey");
    // Set values in the insert statement.
    try
    {
    	// Binds the page's properties in mInsertColumnInsertList order and serializes the page for
    	// the stream column; a serialization failure surfaces as InvalidStreamError.
    	PageDatabaseMapperImpl.getInstance().fillInStatementFromPageWithStream(aInstancePage, null, null, mInsertColumnInsertList, mTableInfo,
          mCurrentInsertStmt, null);
    	if (oLog.isDebugEnabled())
    	{
    		oLog.debug("Running following SQL to save an instance: " + mInsertInstanceStmt + 
    				" " + getInsertsAsString(mCurrentInsertStmt));
    	}
    	// Savepoint just before execute, so that a duplicate key undoes only this insert.
    	currentRuleSavePoint = mCurrentConnection.setSavepoint("BeforeSavingRulePage");
    	mCurrentInsertStmt.execute();
    }
    catch (SQLException sqlEx)
    {
      // A duplicate key is rolled back to currentRuleSavePoint and the batch goes on; any other
      // failure is rethrown.
      checkForDuplicates(sqlEx, aInstancePage, DatabasePreparedStatementImpl.sSQLInsert);
    }
    catch (InvalidStreamError ex)
    {
      throw new BadInstanceDataException(ex, "Problem getting database stream form for an instance");
    }
  }
  
  /**
   * Renders the bound values for debug and info log lines.
   */
  private static String getInsertsAsString(DatabasePreparedStatement stmt)
  {
    return Arrays.toString(stmt.getInserts());
  }

  /*
   * Treats the exception as a duplicate key when the SQL state is in class 23 and is either 23505,
   * or 23000 with a vendor error code of 1 or 2627.
   */
  private boolean isDuplicateKeyException(SQLException sqlEx)
  {
    // Only state class "23" is considered at all. Within it, "23505" counts as a duplicate, and
    // "23000" counts only with vendor code 1 or 2627; for example, "23000" with code 5 or "23503"
    // returns false.
    String sqlState = sqlEx.getSQLState();
    int errorCode = sqlEx.getErrorCode();
    if (sqlState.startsWith(SQL_STATE_UNIQUE_CONSTRAINT_ERROR))  
    {
      if ("23505".equals(sqlState) ||
          ("23000".equals(sqlState) && (errorCode == 1 || errorCode == 2627)))
        return true;
    }
    return false;
  }
  

  /**
   * Commits the changes made by the <code>save()</code>, <code>update()</code> and <code>delete()</code> calls.
   * 
   * @exception com.lanritec.belvarex.pub.database.DatabaseException
   */
  @Override
  public void commit() throws DatabaseException
  {

    // Makes durable every save, update and delete run since initConnection, minus whatever was
    // rolled back to a savepoint.
    try
    {
      mCurrentConnection.commit();
    }
    catch (SQLException ex)
    {
      // Commit failures are wrapped with code 30 and the database name; no statement or bound
      // values are attached.
      throw (ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem committing updates",
          mCurrentConnection.getDBName(), null, null));
    }

  }

  /**
   * Closes statements, restores the auto-commit mode and returns the connection. This is called to clean up.
   * 
   * @exception com.lanritec.belvarex.pub.database.DatabaseException
   */
  @Override
  public void destroy() throws DatabaseException
  {
    // When no save, update or delete ever ran there is nothing to close, and the method returns
    // quietly.
    if (mCurrentConnection != null)
    {
      try
      {
        if (mCurrentInsertStmt != null)
        {
          mCurrentInsertStmt.close();
        }
        if (mCurrentRuleViewInsertStmt != null)
        {
          mCurrentRuleViewInsertStmt.close();
        }
        if (mCurrentUpdateStmt != null)
        {
          mCurrentUpdateStmt.close();
        }
        if(mCurrentRuleViewUpdateStmt != null)
        {
        	mCurrentRuleViewUpdateStmt.close();
        }
        if (mCurrentDeleteStmt != null)
        {
          mCurrentDeleteStmt.close();
        }
        if(mCurrentRuleViewDeleteStmt != null)
        {
        	mCurrentRuleViewDeleteStmt.close();
        }
        if (mCurrentConnection != null)
        {
          // Autocommit is restored before the connection is returned, so the next user of the
          // connection gets the mode it had before initConnection.
          mCurrentConnection.setAutoCommit(originalCommitFlag);
          mConnectionManager.returnConnection(mCurrentConnection);
        }
      }
      catch (SQLException ex)
      {
        // A failure while closing or returning is reported with the insert statement's SQL and
        // bound values whenever that statement exists.
        throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem cleaning up after updates",
            mCurrentConnection.getDBName(), mCurrentInsertStmt == null ? null : mCurrentInsertStmt.getPreparedStatementSQL(),
            mCurrentInsertStmt == null ? null : mCurrentInsertStmt.getInserts());

      }
    }
  }

  /**
   * Returns a String representing the SQL statement to be used for insertions of new records. If useAppendHint is true,
   * an append hint is placed after the insert keyword.
   * 
   * @return String SQL INSERT statement
   */
  private static String getSQLStatement(TableInformationImpl aTableInfo, Map aPropertyMap, boolean useAppendHint)
  {
    // Build an SQL insert statement so we can save it to be used in later
    // statement execution.
    // insert into table (col1, col2, ..., colN) values (?, ?, ..., ?);

    String sDateTime = SQLSelector.getSQLGenerator(aTableInfo.getDBInfo()).getCurrentDateTimeString();
    // Column names and values are gathered in parallel, one entry per mapped column, so that the
    // two lists stay the same length.
    DelimitedStrings dColumnList = new DelimitedStrings();
    DelimitedStrings dValList = new DelimitedStrings();

    String appendHint = "";

    // Modify the insert statement, if applicable by adding hint.

    if (useAppendHint)
    {
      // Without the hint, appendHint stays empty and the text reads "insert  into", with two
      // spaces.
      appendHint = "/*+ append */";
    }

    for (Iterator iter = aTableInfo.getColumnList().iterator(); iter.hasNext();)
    {
      Column oColumn = (Column)iter.next();
      String sColumnName = oColumn.getName();
      // On case-preserved tables every column counts as mapped, because its own name serves as the
      // property name; otherwise only columns found in the map are included.
      String sPropertyName = aTableInfo.isCasePreserved() ? sColumnName : (String)aPropertyMap.get(sColumnName);

      // Only include columns that map to a property.

      if (sPropertyName != null)
      {
        dColumnList.add(sColumnName);

        // The commit time is set by the database; other columns get a parameter marker.
        if (sColumnName.equalsIgnoreCase("pxCommitDateTime"))
        {
          // pxCommitDateTime takes the database's current date-time expression and no bind marker,
          // which matches its absence from getColumnList.
          dValList.add(sDateTime);
        }
        else
        {
          dValList.add("?");
        }

      }
    }

    StringBuilder sql = new StringBuilder();
    // Example: mapped columns a, b and pxCommitDateTime give "insert  into T (a, b,
    // pxCommitDateTime) values (?, ?, <current date-time>)", with the lists joined by
    // DelimitedStrings.
    sql.append("insert ").append(appendHint).append(" into ").append(aTableInfo.getName().getFullyQualifiedTableName());
    sql.append(" (").append(dColumnList).append(") values (").append(dValList).append(")");

    return sql.toString();
  }

  /**
   * Build an SQL update statement so we can save it to be used in later statement execution: update table set col1=?,
   * col2=?, ..., colN=? where pzInsKey = ?
   * 
   * @return String SQL UPDATE statement
   */
  private static String getUpdateSQLStatement(TableInformationImpl aTableInfo, Map aPropertyMap)
  {

    // Uses the same column filter and the same pxCommitDateTime rule as getSQLStatement, so that
    // SET order and bind order agree.
    String sDateTime = SQLSelector.getSQLGenerator(aTableInfo.getDBInfo()).getCurrentDateTimeString();

    List<String> dColumnList = new ArrayList<String>();
    List<String> dValList = new ArrayList<String>();

    Iterator<Column> iter = aTableInfo.getColumnList().iterator();
    while (iter.hasNext())
    {
      Column oColumn = iter.next();
      String sColumnName = oColumn.getName();
      String sPropertyName = aTableInfo.isCasePreserved() ? sColumnName : (String)aPropertyMap.get(sColumnName);

      // Only include columns that map to a property.

      if (sPropertyName != null)
      {
        dColumnList.add(sColumnName);

        // The commit time is set by the database; other columns get a parameter marker.
        if (sColumnName.equalsIgnoreCase("pxCommitDateTime"))
        {
          dValList.add(sDateTime);
        }
        else
        {
          dValList.add("?");
        }
      }
    }

    StringBuilder sql = new StringBuilder();
    sql.append("update ").append(aTableInfo.getName().getFullyQualifiedTableName());
    sql.append(" set ");

    // Example: columns a and b give "update T set a=? ,b=?  where pzInsKey = ?"; a comma goes
    // before every pair except the first.
    for (int i = 0; i < dColumnList.size(); i++)
    {
      if (i != 0)
        sql.append(",");

      sql.append(dColumnList.get(i)).append("=").append(dValList.get(i)).append(" ");
    }
    // The key marker comes after all SET markers, which is why the update bind lists end with
    // pzInsKey.
    sql.append(" where pzInsKey = ?");

    return sql.toString();
  }
  
  /**
   * 
   * Build an SQL delete statement so we can save it to be used in later statement execution. delete from table where pzInsKey = ?;
   * 
   * @return String SQL DELETE statement
   */
  private static String getDeleteSQLStatement(TableInformationImpl aTableInfo)
  {
    // Produces "delete from <qualified table> where pzInsKey = ?", with a single bind marker.
    StringBuilder sql = new StringBuilder();
    sql.append("delete from ");
    sql.append(aTableInfo.getName().getFullyQualifiedTableName());
    sql.append(" where pzInsKey = ?");

    return sql.toString();
  }
  
  /**
   * Build and return a list of Column objects contained in the table.
   * 
   * @param tableInfo
   *          The table to inspect.
   * @param propertyMap A map of columns to properties.
   * 
   * @return The list of columns, excluding pxCommitDateTime.
   */
  private static List getColumnList(TableInformationImpl tableInfo, Map propertyMap)
  {
    // Applies getSQLStatement's filter but also drops pxCommitDateTime, so that the i-th Column
    // binds the i-th "?".
    List columnList = new ArrayList();
    Iterator columnIter = tableInfo.getColumnList().iterator();
    
    while (columnIter.hasNext())
    {
      Column column = (Column) columnIter.next();
      String columnName = column.getName();
      String propertyName = tableInfo.isCasePreserved() ? columnName : (String)propertyMap.get(columnName);
      
      if (propertyName != null && !columnName.equalsIgnoreCase("pxCommitDateTime"))
      {
      	// Each entry pairs the table's column with the property name it reads its value from.
      	columnList.add(new Column(column, propertyName));
      }
    
	}
    
    return columnList;
  }

  /**
   * Updates the specified instance of a bootstrapped object, and for rule instances its rule summary row. This method
   * does not commit the changes; they are committed by <code>commit()</code>. Call <code>destroy()</code> for proper
   * cleanup.
   * 
   * @param aInstancePage
   *          A page containing an instance's data.
   * 
   * @exception com.lanritec.belvarex.pub.database.DatabaseException
   */
  @Override
  public void update(ClipboardPage aInstancePage) throws DatabaseException
  {
    try
    {
      // If this is the first call, then we haven't initialized the
      // connection or statements.

      if (mCurrentConnection == null)
      {
        // Same lazy setup as save; whichever of the three runs first prepares every statement.
        initConnection();
      }
      // Version fields are recomputed here too, so the updated row carries the same split values a
      // save would write.
      setRuleSetVersions(aInstancePage);
      updateRulePage(aInstancePage);
      updateDataRuleSummaryPage(aInstancePage);
    }
    catch (SQLException ex)
    {
      throw new DatabaseException(ex, "Error initializing Database parameters");
    }
  }

  /**
   * Rewrites the base-table row whose pzInsKey matches the page, binding every mapped column and
   * then the key.
   */
  private void updateRulePage(ClipboardPage aInstancePage) throws DatabaseException
  {
	  aInstancePage.getString("pzInsKey");

	    // Set values in the statement and execute
	    try
	    {
	      // mUpdateColumnInsertList ends with pzInsKey, so the page's key lands in the WHERE
	      // marker.
	      PageDatabaseMapperImpl.getInstance().fillInStatementFromPageWithStream(aInstancePage, null, null, mUpdateColumnInsertList, mTableInfo,
	          mCurrentUpdateStmt, null);
	      if (oLog.isDebugEnabled())
	      {
	        oLog.debug("Running following SQL to update an instance: " + mUpdateInstanceStmt + " "
	            + getInsertsAsString(mCurrentUpdateStmt));
	      }

	      // Savepoint just before execute. The execute result is not examined, so an update that
	      // matches no row raises nothing.
	      currentRuleSavePoint = mCurrentConnection.setSavepoint("BeforeUpdatingRulePage");
	      mCurrentUpdateStmt.execute();
	    }
	    catch (SQLException sqlEx)
	    {
	      // A duplicate key is rolled back to the savepoint; any other failure is thrown with the
	      // update statement and its values.
	      checkForDuplicates(sqlEx, aInstancePage, DatabasePreparedStatementImpl.sSQLUpdate);
	  }
	  catch (InvalidStreamError ex)
	  {
		  throw new BadInstanceDataException(ex, "Problem getting database stream form for an instance");
	  }

  }

  /**
   * Rewrites the summary row for "RULE-" keys, using the same ClassSQL setup as the summary
   * insert.
   */
  private void updateDataRuleSummaryPage(ClipboardPage aInstancePage) throws DatabaseException
  {
	String sKey = aInstancePage.getString("pzInsKey");
	    
	 // Set values in the statement and execute
	    try
	    {
			if (sKey != null && sKey.startsWith("RULE-"))
			{
			    StringMap dataRuleSummaryPage = RuleSummaryUtils.populateDataRuleSummary(aInstancePage, mRuleViewTableInfo);
			    
			    boolean bIsExternal = false;
			    boolean bIsUnicodeHandle = false;
			    
			    boolean aIsExternal = bIsExternal;
			    
			    ClassSQL oSQL = new ClassSQLImpl.Builder()
			            .setClassName("Data-Rule-Summary")
			            .setOpenSql("", "", "", null, null)
			            .setInsertSql(null, null)
			            .setInsertFromSharedSql(null, null)
			            .setUpdateSql(null, null)
			            .setMergeSql(null, null)
			            .setDeleteSql(null)
			            .setTable(null)
			            .setExternal(aIsExternal)
			            .setHandleSizeAndType(0, bIsUnicodeHandle)
			            .setHasTenantColumn(true)
			            .setHasRoundedOffKeys(false)
			            .build();
			    
			    PageDatabaseMapperImpl.getInstance().fillInSaveStatementWithoutStream(dataRuleSummaryPage, mRuleViewUpdateColumnInsertList,
				            mCurrentRuleViewUpdateStmt, false, mRuleViewTableInfo.getKey(), oSQL, null);
			    
		      if (oLog.isDebugEnabled())
		      {
		    	  oLog.debug("Running following SQL to update an instance: " + mRuleViewUpdateInstanceStmt + " "
		          + getInsertsAsString(mCurrentRuleViewUpdateStmt));
		      }
		      // Taken right before execute, so a duplicate-key rollback leaves the base-table
		      // update in place.
		      currentRuleViewSavePoint =  mCurrentConnection.setSavepoint("BeforeUpdatingViewPage");
		      mCurrentRuleViewUpdateStmt.execute();
			}
	    }
	    catch (SQLException sqlEx)
	    {
	    	  // Unlike the summary insert, duplicate handling here goes entirely through
	    	  // checkForDuplicates.
	    	  checkForDuplicates(sqlEx, aInstancePage, DatabasePreparedStatementImpl.sSQLUpdate);
	  }
  }
  
  /**
   * Deletes the specified instance of a bootstrapped object, and for rule instances its rule summary row. This method
   * does not commit the changes; they are committed by <code>commit()</code>. Call <code>destroy()</code> for proper
   * cleanup.
   * 
   * @param aInstance
   *          The instance from the Inventory to be deleted.
   * 
   * @exception com.lanritec.belvarex.pub.database.DatabaseException
   */
  @Override
  public void delete(Inventory.InventoryInstance aInstance) throws DatabaseException
  {
    // Deletes work from an inventory entry and not a page, so no version fields are set.
    try
    {
      // If this is the first call, then we haven't initialized the
      // connection or statements.

      if (mCurrentConnection == null)
      {
        initConnection();
      }

      // The base row is deleted first and the summary row second; a failure in the first throws
      // before the second runs.
      deleteRulePage(aInstance);
      deleteDataRuleSummaryPage(aInstance);
    }
    catch (SQLException ex)
    {
      throw new DatabaseException(ex, "Error initializing Database parameters");
    }

  }

  /**
   * Delete the rule record with the instance's key.
   * 
   * @param aInstance
   * @throws DatabaseException
   */
  private void deleteRulePage(Inventory.InventoryInstance aInstance) throws DatabaseException
  {
    // Binds the inventory key to the single delete marker, then runs the delete.
    String sKey = aInstance.getKey();
    try
    {
      List<String> oList = new ArrayList<String>();
      oList.add(sKey);
      
      PageDatabaseMapperImpl.getInstance().fillInStatementFromValList(oList, mDeleteColumnInsertList, mCurrentDeleteStmt, null);
      // Logged with infoForced, so every delete is logged whatever the log level.
      oLog.infoForced("Running following SQL to delete an instance: " + mDeleteInstanceStmt
          + " " + getInsertsAsString(mCurrentDeleteStmt));
      
      // The savepoint is recorded, but a delete failure is always thrown and never rolled back
      // here.
      currentRuleSavePoint = mCurrentConnection.setSavepoint("BeforeDeletingRulePage");
      
      mCurrentDeleteStmt.executeUpdate();
    }
    catch (SQLException sqlEx)
    {
      // Failures are wrapped with code 30, the delete SQL and the bound key.
      throw (ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, "Problem deleting instance "
          + aInstance.getKey() + " in bootstrap mode", mCurrentConnection.getDBName(), mDeleteInstanceStmt, mCurrentDeleteStmt.getInserts()));
    }
  }
  /**
   * Delete the rule summary record for a rule instance.
   * 
   * @param aInstance
   * @throws DatabaseException
   */
  private void deleteDataRuleSummaryPage(Inventory.InventoryInstance aInstance) throws DatabaseException
  {
    // Removes the summary row only for keys that start with "RULE-"; other keys touch nothing.
    String sKey = aInstance.getKey();

    try
    {
			if (sKey != null && sKey.startsWith("RULE-"))
			{
				List<String> oList = new ArrayList<String>();
				oList.add(sKey);
				// Binds with the base table's single key column list, whose one pzInsKey entry
				// matches this statement's lone marker.
				PageDatabaseMapperImpl.getInstance().fillInStatementFromValList(oList, mDeleteColumnInsertList,
				          mCurrentRuleViewDeleteStmt, null);
				oLog.infoForced("Running following SQL to delete an instance: " + mRuleViewDeleteInstanceStmt
				          + " " + getInsertsAsString(mCurrentRuleViewDeleteStmt));
				
				currentRuleViewSavePoint = mCurrentConnection.setSavepoint("BeforeDeletingViewPage");
				mCurrentRuleViewDeleteStmt.execute();
			}
	 }
    catch (SQLException sqlEx)
    {
      // Failures are wrapped the same way as the base delete, but with the summary statement and
      // its bound key.
      throw (ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, "Problem deleting Data-Rule-Sumamry instance "
          + aInstance.getKey() + " in bootstrap mode", mCurrentConnection.getDBName(), mRuleViewDeleteInstanceStmt, mCurrentRuleViewDeleteStmt.getInserts()));
    }
  }

  /**
   * On a duplicate key, rolls back to the savepoint taken before the last insert/update statement so that the rest of
   * the transaction is kept; any other failure is rethrown.
   * @param aException
   * @param aInstancePage
   * @param aAction
   * @throws DatabaseException 
   */
  private void checkForDuplicates(SQLException aException, ClipboardPage aInstancePage, String aAction) throws DatabaseException 
  {
    // The page's class picks which table's savepoint and statements apply: "Data-Rule-Summary"
    // (case-insensitive) selects the summary table, and any other class selects the base table.
    String sKey = aInstancePage.getString("pzInsKey");
    String sClassName = aInstancePage.getClassName();
    Savepoint oSavepoint;
    String sSaveStmt;
    String[] oInserts;

    if ("Data-Rule-Summary".equalsIgnoreCase(sClassName))
    {
      oSavepoint = currentRuleViewSavePoint;
      // The action must equal the insert or update constant; any other action is logged as an
      // error and the method returns without throwing.
      if (DatabasePreparedStatementImpl.sSQLInsert.equalsIgnoreCase(aAction))
      {
        sSaveStmt = mRuleViewInsertInstanceStmt;
        oInserts = mCurrentRuleViewInsertStmt.getInserts();
      }
      else if (DatabasePreparedStatementImpl.sSQLUpdate.equalsIgnoreCase(aAction))
      {
        sSaveStmt = mRuleViewUpdateInstanceStmt;
        oInserts = mCurrentRuleViewUpdateStmt.getInserts();
      }
      else
      {
        oLog.error("Unsupported action type: " + aAction);
        return;
      }
    }
    else
    {
      oSavepoint = currentRuleSavePoint;
      if (DatabasePreparedStatementImpl.sSQLInsert.equalsIgnoreCase(aAction))
      {
        sSaveStmt = mInsertInstanceStmt;
        oInserts = mCurrentInsertStmt.getInserts();
      }
      else if (DatabasePreparedStatementImpl.sSQLUpdate.equalsIgnoreCase(aAction))
      {
        sSaveStmt = mUpdateInstanceStmt;
        oInserts = mCurrentUpdateStmt.getInserts();
      }
      else
      {
        oLog.error("Unsupported action type: " + aAction);
        return;
      }
    }
      // A duplicate key rolls back to the chosen savepoint, so everything before that statement
      // stays in the transaction; a rollback failure becomes a DatabaseException.
      if(isDuplicateKeyException(aException))
    {
      oLog.debug(sClassName + " Rule with key " + sKey + " already exists");
      try
      {
        mCurrentConnection.rollback(oSavepoint);
      }
        catch (SQLException e)
      {
        oLog.error("Error performing " + aAction + " on " + sClassName + " record with key " + sKey + " as it already exists");
        throw new DatabaseException(e, "Error Rolling back to previous save point");
      }
    }
    else	
    {
      // Non-duplicate failures are always thrown, with the chosen statement text and its bound
      // values attached.
      throw (ExceptionInformation.createExceptionDueToDBFailure(aException, 30, "Problem performing " + aAction + " on "
          + sClassName + " instance " + sKey + " in bootstrap mode", mCurrentConnection.getDBName(), sSaveStmt, oInserts));
    }
    }
}
