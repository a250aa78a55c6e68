/*
 * Writes initial instances straight into the base table through a single prepared insert. The
 * constructor reads the base table's column list and builds the insert from it. Each save then
 * binds one clipboard page to that statement on one shared connection with auto-commit off. Calls
 * must run in this order: construct, save one or more times, commit, then destroy. Commit uses the
 * connection that the first save opens, and destroy closes the statement and connection without
 * committing.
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
 * Special class to load the initial instances (class instances and rules).
 *
 */

final class Bootstrap
{

  public static final String COPYRIGHT = "Copyright (c) 2004  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register( "$Id: Bootstrap.java,v 1.27 2006/06/14 17:09:14 userthree Exp $" );

  private static final LogHelper oLog = new LogHelper( Bootstrap.class );

  /**
   * When the table stores column names in upper case, only these property names get base-table
   * columns; their upper-case forms map back to these names.
   */
  private static final String[] oBasePropertyNames = new String[] {
    "pxHostId",            "pxCreateDateTime",       "pxCreateOpName",        "pxCreateOperator",
    "pxCreateSystemID",    "pxInsId",                "pxInsName",             "pxObjClass",
    "pxUpdateDateTime",    "pxUpdateOpName",         "pxUpdateOperator",      "pxUpdateSystemID",
    "pyApplet",            "pyCategory",             "pyCircumstanceDateProp","pyCircumstanceDateVal",
    "pyCircumstanceProp",  "pyCircumstanceVal",      "pyClassGroup",          "pyClassGroupIndicator",
    "pyClassInheritance",  "pyClassName",            "pyClassType",           "pyDatabaseName",
    "pyDerivesFrom",       "pyInitialVersion",       "pyLabel",               "pyMethodStatus",
    "pyRuleAvailable",     "pyRuleEnds",             "pyRuleResolution",      "pyRuleSet",
    "pyRuleSetVersion",    "pyRuleStarts",           "pyTableName",           "pzInsKey",
    "pzPVStream"
  };

  private ConnectionManager mConnectionManager;

  private String mSaveInstanceStmt = null;
  /**
   * Holds one Column per placeholder in mSaveInstanceStmt, in the same order, each tagged with the
   * property name whose page value fills it.
   */
  private List/*<Column>*/ mSaveColumnInsertList = new ArrayList();

  private TableInformation mTableInfo;

  /**
   * Opened by the first save and kept for every later save until destroy.
   */
  private DatabaseConnection mCurrentConnection = null;
  private DatabasePreparedStatement mCurrentStmt = null;

  Bootstrap() throws DatabaseException
  {
    mConnectionManager = ConnectionManager.getInstance(true, false, null);

    TableInformationMap dbTableMap = TableInformationMap.getDBTableMap();
    dbTableMap.init( mConnectionManager );

    DatabaseTableImpl baseTable =
      new DatabaseTableImpl(ConnectionManager.getBaseDBName(), mConnectionManager.getBaseTableCatalog(), mConnectionManager.getBaseTableSchema(),
        mConnectionManager.getBaseTableName(), mConnectionManager.getDatabaseStateToken(ConnectionManager.getBaseDBName()));

    mTableInfo = dbTableMap.get(baseTable, null);

    // 
    // Set up the mapping between property names and columns.
    //

    Map/*<String,String>*/ propertyMap = new HashMap();

    for ( int propertyIdx=0 ; propertyIdx < oBasePropertyNames.length ; propertyIdx++ )
    {
      String propertyName = oBasePropertyNames[propertyIdx];
      // Example: with upper-case storage the key "PZINSKEY" maps to "pzInsKey"; otherwise each
      // name maps to itself.
      propertyMap.put( (mTableInfo.storesColumnNamesInUpperCase()) ? StringUtils.toUpperCase(null, propertyName) : propertyName, propertyName );
    }

    lookupSaveBaseTableStmt( propertyMap );
  }



  void save( ClipboardPage aInstancePage ) throws DatabaseException, InvalidStreamError
  {
    try
    {
      // The connection and statement are set up once, so every later save reuses the same prepared
      // insert.
      if ( mCurrentConnection == null )
      {
	      mCurrentConnection = mConnectionManager.getConnection( ConnectionManager.getBaseDBName(), null, false );
	      // With auto-commit off, the inserts stay in one transaction until commit runs.
	      mCurrentConnection.setAutoCommit( false );
	      mCurrentStmt = mCurrentConnection.prepareStatement( mSaveInstanceStmt, "insert", mTableInfo.getName().getFullyQualifiedTableName() );
      }

      // Binds the page's values to the placeholders in column-list order.
      PageDatabaseMapper.fillInStatementFromPageWithStream( aInstancePage, null, null, mSaveColumnInsertList, mTableInfo, mCurrentStmt, null );
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( new StringBuffer()
          .append( "Running following SQL to save an instance: " ).append( mSaveInstanceStmt )
          .toString()
        );
      }
      
      mCurrentStmt.execute();
    }

    catch ( SQLException ex )
    {
      throw ExceptionInformation.createExceptionDueToDBFailure( ex, 30, new StringBuffer().append( "Problem saving instance " ).append( aInstancePage.getString( "pzInsKey" ) ).append( " in bootstrap mode" ).toString(), mCurrentConnection.getDBName(), mSaveInstanceStmt, (mCurrentStmt == null) ? null : mCurrentStmt.getInserts() );
    }
  }



  void commit() throws DatabaseException
  {
    try
    {
      // Throws NullPointerException if no save has run, because the connection is opened in save.
      mCurrentConnection.commit();
    }

    catch ( SQLException ex )
    {
      throw ExceptionInformation.createExceptionDueToDBFailure( ex, 30, "Problem committing updates", mCurrentConnection.getDBName(), null, null );
    }
  }



  void destroy() throws DatabaseException
  {
    if ( mCurrentConnection != null )
    {
      try
      {
        // Only closes the statement and connection; it does not commit pending inserts.
        if ( mCurrentStmt != null )
        {
          mCurrentStmt.close();
        }

        if ( mCurrentConnection != null )
        {
          mCurrentConnection.close();
        }
      }

      catch ( SQLException ex )
      {
        throw ExceptionInformation.createExceptionDueToDBFailure( ex, 30, "Problem cleaning up after updates", mCurrentConnection.getDBName(), (mCurrentStmt == null) ? null : mCurrentStmt.getPreparedStatementSQL(), (mCurrentStmt == null) ? null : mCurrentStmt.getInserts() );
      }
    }
  }



  private void lookupSaveBaseTableStmt( Map/*<String, String>*/ aPropertyMap ) throws DatabaseException
  {
    Iterator/*<Column>*/ columnIter = mTableInfo.getColumnList().iterator();
    DelimitedStrings columnList = new DelimitedStrings();
    DelimitedStrings valList = new DelimitedStrings();

    while ( columnIter.hasNext() )
    {
      Column column = (Column) columnIter.next();
      String columnName = column.getName();
      // With upper-case storage, a column is kept only if the map holds it, so other columns are
      // left out. Otherwise every column is kept and its own name is used as the property name.
      String propertyName = (mTableInfo.storesColumnNamesInUpperCase()) ? (String) aPropertyMap.get( columnName ) : columnName;
      if ( propertyName != null )
      {
        columnList.add( columnName );
        // Each kept column gets one "?" placeholder and one bound Column, which keeps the two
        // lists aligned.
        valList.add( "?" );
        mSaveColumnInsertList.add( new Column( column, propertyName ) );
      }
    }

    // Example: kept columns A and B give "insert into", the qualified table name, then the two
    // column names and two placeholders, each list joined by DelimitedStrings.
    mSaveInstanceStmt = new StringBuffer()
      .append( "insert into " ).append( mTableInfo.getName().getFullyQualifiedTableName() ).append( " (" ).append( columnList ).append( ") values (" ).append( valList ).append( ")" )
      .toString();
  }

}
