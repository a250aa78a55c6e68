/*
 * Reads the column list of one table through JDBC DatabaseMetaData and keeps it as two parallel
 * lists, index for index: IGSQLColumnType entries and their column names. scrapeMetaData borrows a
 * connection through IGSQLConnection, verifies the table with checkTableExits, then appends one
 * entry per column. trimUnsupportedColumnTypes then drops every column for which
 * DocumentGenerator.getXSDType returns null. The getters hand out the fields themselves, so
 * callers see and share the live lists.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.services.mdconverters.sql.DocumentGenerator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class IGSQLMetaData
{
  public final static String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public final static String VERSION = ModuleVersion.register("$Id: IGSQLMetaData.java,v 1.2 2006/04/26 21:10:29 devuser Exp $");

  private final static LogHelper oLog = new LogHelper(IGSQLMetaData.class);

  private String mDataAdminDBName;
  private String mSchemaName;
  private String mTableName;

  private final static String META_TABLE_NAME = "TABLE_NAME";
  private final static String META_COLUMN_NAME = "COLUMN_NAME";
  private final static String META_TYPE_NAME = "DATA_TYPE";
  private final static String META_VENDOR_TYPE_NAME = "TYPE_NAME";

  private ArrayList mColumnTypes = new ArrayList();
  private ArrayList mColumnNames = new ArrayList();

  public IGSQLMetaData(String aDataAdminDBName, String aSchemaName, String aTableName)
  {
    mDataAdminDBName = aDataAdminDBName;

    // A blank schema becomes null, which JDBC metadata calls treat as not narrowing the search by
    // schema. Other values are trimmed, so " SALES " becomes "SALES".
    if (aSchemaName != null)
    {
      aSchemaName = aSchemaName.trim();
      if (aSchemaName.length() == 0)
        aSchemaName = null;
    }
    mSchemaName = aSchemaName;

    mTableName = aTableName;
  }

  public void scrapeMetaData()
  {
    IGSQLConnection rdbConnection = null;
    try
    {
      rdbConnection = new IGSQLConnection(mDataAdminDBName);
      Connection rawConnection = rdbConnection.getConnection();

      DatabaseMetaData dbMetaData = rawConnection.getMetaData();

      // check the table exists, will throw an exception if it does not.
      checkTableExits(rawConnection, dbMetaData);

      // Catalog and column pattern are null, so every column of the table in the chosen schema is
      // returned. The table name goes in as a pattern, so the driver treats _ and % in it as
      // wildcards.
      ResultSet metaDataResultSet = dbMetaData.getColumns(null, mSchemaName, mTableName, null);

      if (metaDataResultSet != null)
      {
        while (metaDataResultSet.next())
        {
          IGSQLColumnType ctEntry = new IGSQLColumnType();

          ctEntry.mColumnName = metaDataResultSet.getString(META_COLUMN_NAME);
          // META_TYPE_NAME reads the DATA_TYPE column, which is the java.sql.Types code, while
          // META_VENDOR_TYPE_NAME reads TYPE_NAME, the driver's own type name.
          ctEntry.mSQLType = metaDataResultSet.getInt(META_TYPE_NAME);
          ctEntry.mColumnVendorType = metaDataResultSet.getString(META_VENDOR_TYPE_NAME);

          mColumnTypes.add(ctEntry);
          mColumnNames.add(ctEntry.mColumnName);
        }
      }
    }
    catch (SQLException se)
    {
      throw new PRRuntimeException("Unexpected exception processing meta data.", se);
    }
    finally
    {
      // The connection is handed back whether the scan succeeds or throws, including when
      // checkTableExits rejects the table.
      rdbConnection.releaseConnection();
    }
  }

  public void trimUnsupportedColumnTypes()
  {
    // Walking from the end lets remove(i) run without shifting entries still to be visited.
    // Removing at the same index from both lists keeps them aligned.
    for(int i  = mColumnTypes.size() - 1; i >= 0; i--)
    {
      IGSQLColumnType ctEntry = (IGSQLColumnType)mColumnTypes.get(i);
      String sColumnTypeFormal = DocumentGenerator.getXSDType(ctEntry);
      if (sColumnTypeFormal == null)
      {
        mColumnTypes.remove(i);
        mColumnNames.remove(i);
        oLog.warnForced("Not including database column '" + ctEntry.mColumnName + "' in connector generation because type '" + ctEntry.mColumnVendorType + "' is not supported.");
      }
    }
  }

  public ArrayList getColumnTypes()
  {
    return this.mColumnTypes;
  }

  public ArrayList getColumnNames()
  {
    return this.mColumnNames;
  }

  /**
   * Collects every table name in the schema and throws PRRuntimeException unless one equals
   * mTableName exactly, case included. SQLException is wrapped the same way.
   */
  private void checkTableExits(Connection rawConnection, DatabaseMetaData aMetaData)
  {
    try
    {
      ArrayList tableNames = new ArrayList();
      ResultSet resultSetTables = aMetaData.getTables(null, mSchemaName, null, null);

      if (resultSetTables == null)
      {
        String msg;
        if (mSchemaName != null)
          msg = "No tables found in database '" + mDataAdminDBName + "' schema '" + mSchemaName + "'.";
        else
          msg = "No tables found in database '" + mDataAdminDBName + "'.";
        throw new PRRuntimeException(msg);
      }
      else
      {
        while(resultSetTables.next())
        {
          String tableName = resultSetTables.getString("TABLE_NAME");
          tableNames.add(tableName);
        }

        if (!tableNames.contains(mTableName))
        {
          String addtionalInfo = "";

          // A case-insensitive match is only offered as a hint. Asking for orders when ORDERS
          // exists adds "Did you mean 'ORDERS'?" to the message, and the call still fails.
          for(int i = 0; i < tableNames.size(); i++)
          {
            String tblName = (String) tableNames.get(i);
            if (tblName.equalsIgnoreCase(mTableName))
            {
              addtionalInfo = "  Did you mean '" + tblName + "'?";
              break;
            }
          }

          throw new PRRuntimeException("Table '" + mTableName + "' does not exist in the database." + addtionalInfo);
        }
      }
    }
    catch (SQLException sqle)
    {
      throw new PRRuntimeException("Unexpected exception while checking table name.", sqle);
    }
  }
}
