/*
 * Writes base instances straight into the base table using one prepared insert on one connection
 * held open across calls. The constructor loads the base table's column information and builds the
 * insert SQL once, keeping the matching column list whose order follows the SQL's placeholders.
 * save opens the connection with auto-commit off and prepares the statement on its first call,
 * then reuses both for every later call. Callers are expected to call save one or more times, then
 * commit to make the inserts permanent, then destroy to close the statement and connection. SQL
 * failures are turned into DatabaseException with the statement and its values attached.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class that saves base instances directly into the base table
 * through a single connection, using a prepared insert statement.
 */
final class Bootstrap
{
  public static final String COPYRIGHT= "Copyright (c) 2004  Example Corp.";
  public static final String VERSION= ModuleVersion.register
                  ("$Id: Bootstrap.java,v 1.28 2007/04/13 13:24:11 devuser Exp $");


  private static final LogHelper oLog = new LogHelper(Bootstrap.class);
  /**
   * Local array containing the base property names
   */
  static private final String[] oBasePropertyNames =
        { "pxHostId",
          "pxCreateDateTime",
          "pxCreateOpName",
          "pxCreateOperator",
          "pxCreateSystemID",
          "pxInsId",
          "pxInsName",
          "pxObjClass",
          "pxUpdateDateTime",
          "pxUpdateOpName",
          "pxUpdateOperator",
          "pxUpdateSystemID",
          "pyApplet",
          "pyCategory",
          "pyCircumstanceDateProp",
          "pyCircumstanceDateVal",
          "pyCircumstanceProp",
          "pyCircumstanceVal",
          "pyClassGroup",
          "pyClassGroupIndicator",
          "pyClassInheritance",
          "pyClassName",
          "pyClassType",
          "pyDatabaseName",
          "pyDerivesFrom",
          "pyInitialVersion",
          "pyLabel",
          "pyMethodStatus",
          "pyRuleAvailable",
          "pyRuleEnds",
          "pyRuleResolution",
          "pyRuleSet",
          "pyRuleSetVersion",
          "pyRuleStarts",
          "pyTableName",
          "pzInsKey",
          "pzPVStream"};


    /**
     * Shared by the constructor, for table details, and by save, for the connection.
     */
    private ConnectionManager mConnectionManager;
    /**
     * Built once in the constructor; every save runs this same SQL.
     */
    private String mSaveInstanceStmt = null;                // SQL to save the base class instance
    /**
     * Columns in the same order as the placeholders in mSaveInstanceStmt, each paired with the
     * property whose value fills it.
     */
    private List mSaveColumnInsertList = new ArrayList();   // Columns in insert statement
    private TableInformation mTableInfo;

    /**
     * Null until the first save; after that it stays open until destroy.
     */
    private DatabaseConnection mCurrentConnection = null;
    private DatabasePreparedStatement mCurrentStmt = null;

    //============================== Constructors =================================
    //=============================================================================

    Bootstrap()
            throws DatabaseException
    {
        // Get information on the base table, from it get information about all properties
        // to be contained in the base class
        mConnectionManager= ConnectionManager.getInstance(true, false, null);
        String baseDBName = ConnectionManager.getBaseDBName();
        TableInformationMap dbTableMap = TableInformationMap.getDBTableMap();
        // The table map has to be initialised with the manager before the base table can be looked
        // up in it.
        dbTableMap.init(mConnectionManager);

        DatabaseTableImpl baseTable = new DatabaseTableImpl(
                baseDBName,
                mConnectionManager.getBaseTableCatalog(),
                mConnectionManager.getBaseTableSchema(),
                mConnectionManager.getBaseTableName(),
                mConnectionManager.getDatabaseStateToken(baseDBName));

        // Column details here decide the case of column names and which columns appear in the
        // insert.
        mTableInfo = dbTableMap.get(baseTable, null);

        // Need to create the static save with parameters
        Map propertyMap = new HashMap();

        // Keys the map by column name and maps it to the property name, so the insert builder can
        // turn a table column back into a base property.
        int propertyIdx;
        // Map each base property's column name to the property name
        for ( propertyIdx = 0; propertyIdx < oBasePropertyNames.length; propertyIdx++ )
        {
            String propertyName = oBasePropertyNames[propertyIdx];
            // When the table stores names in upper case, the key becomes the upper-cased form,
            // such as "PZINSKEY" for "pzInsKey", which matches how the column list reports it.
            propertyMap.put(
                mTableInfo.storesColumnNamesInUpperCase() ?
                  StringUtils.toUpperCase(null, propertyName) : propertyName,
                propertyName);
        }
        lookupSaveBaseTableStmt(propertyMap);
    }


    //============================== Save Methods =================================
    //=============================================================================

    /**
     * Save base instances into the database using a basic JDBC call
     *
     * @param aInstancePage Instance to be saved
     * @throws DatabaseException Some kind of trouble.
     */
    void save(ClipboardPage aInstancePage)
            throws DatabaseException, InvalidStreamError
    {
        // Do the actual saving
        try
        {
            // Only the first save opens the connection and prepares the statement; later saves
            // reuse them so all inserts share one uncommitted transaction.
            if (mCurrentConnection == null)
            {
                mCurrentConnection = mConnectionManager.getConnection(ConnectionManager.getBaseDBName(), null, false);
                // Auto-commit is off, so nothing saved here is permanent until commit is called.
                mCurrentConnection.setAutoCommit(false);

                mCurrentStmt = mCurrentConnection.prepareStatement(mSaveInstanceStmt, null, "insert", mTableInfo.getName().getFullyQualifiedTableName());
            }

            // Copy page contents into the statement
            PageDatabaseMapper.fillInStatementFromPageWithStream(aInstancePage, null, null, this.mSaveColumnInsertList, this.mTableInfo, mCurrentStmt, null);

            if (oLog.isDebugEnabled())
            {
                 oLog.debug("Running following SQL to save an instance: " + mSaveInstanceStmt);
            }

            mCurrentStmt.execute();

        } // try
        catch (SQLException ex)
        {
            // The message names the page's pzInsKey, and the bound values are attached when a
            // statement exists.
            throw ExceptionInformation.createExceptionDueToDBFailure(ex,
                                                                     30,
                                                                     "Problem saving instance " + aInstancePage.getString("pzInsKey") +
                                                                     " in bootstrap mode",
                                                                     mCurrentConnection.getDBName(),
                                                                     mSaveInstanceStmt,
                                                                     mCurrentStmt == null ? null : mCurrentStmt.getInserts());
        } // catch
    }

    /**
     * Commit the current connection after doing the updates
     */
    void commit() throws DatabaseException
    {
        try
        {
            // Needs an earlier save, since the connection is only opened there.
            mCurrentConnection.commit();
        } // try
        catch (SQLException ex)
        {
            throw ExceptionInformation.createExceptionDueToDBFailure(ex,
                                                                     30,
                                                                     "Problem committing updates",
                                                                     mCurrentConnection.getDBName(),
                                                                     null, null);
        } // catch
    }

    /**
     * Clean up after the updates are done
     */
    void destroy() throws DatabaseException
    {
        // With no earlier save there is nothing to close, so this returns quietly.
        if (mCurrentConnection != null)
        {
            try
            {
                if (mCurrentStmt != null)
                {
                    // The statement is closed before its connection.
                    mCurrentStmt.close();
                }

                if (mCurrentConnection != null)
                {
                    mCurrentConnection.close();
                }
            } // try
            catch (SQLException ex)
            {
                throw ExceptionInformation.createExceptionDueToDBFailure(ex,
                                                                         30,
                                                                         "Problem cleaning up after updates",
                                                                         mCurrentConnection.getDBName(),
                                                                         mCurrentStmt == null ? null : mCurrentStmt.getPreparedStatementSQL(),
                                                                         mCurrentStmt == null ? null : mCurrentStmt.getInserts());
            } // catch
        } // if
    }

    //===================== Helper Methods for Save Method ========================
    //=============================================================================

    /**
     * Build the prepared statement when saving base table instances
     * give a mapping of column names to property names
     */
    private void lookupSaveBaseTableStmt(Map aPropertyMap)
        throws DatabaseException
    {
        // Walks the table's columns in table order, so the SQL's column list and placeholders
        // follow that order.
        Iterator columnIter = this.mTableInfo.getColumnList().iterator();
        DelimitedStrings columnList = new DelimitedStrings();
        DelimitedStrings valList = new DelimitedStrings();

        while (columnIter.hasNext())
        {
            Column column = (Column)columnIter.next();
            String columnName = column.getName();
            // Only for upper-case tables is the property map consulted; otherwise the column name
            // itself is used as the property name, so every column is included.
            String propertyName = (this.mTableInfo.storesColumnNamesInUpperCase()) ?
                    (String)aPropertyMap.get(columnName) : columnName;

            // A null means the column matches no base property, and it is left out of the insert.
            if (propertyName != null)
            {
                columnList.add(columnName);
                valList.add("?");
                // Each kept column is recorded with its property name at the same position as its
                // "?" placeholder, which is what keeps values and placeholders aligned during
                // save.
                this.mSaveColumnInsertList.add(new Column(column, propertyName));
            }
        }

        // Gives an insert with one "?" per kept column; for three matching columns the values list
        // holds three placeholders.
        this.mSaveInstanceStmt = "insert into " + this.mTableInfo.getName().getFullyQualifiedTableName() +
                " (" + columnList + ") values (" + valList + ")";
    }
}
