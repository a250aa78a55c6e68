/*
 * Gathers per-table statistics from a named database (row counts, row counts per class, index
 * size, column sizes, BLOB storage type, average row size and when statistics were last generated)
 * and writes them onto clipboard pages. Each public method builds its SQL through the inner
 * TableReporter, which routes a query type to one of the query methods here. Those query methods
 * throw UnsupportedOperationException in this class, so every statistic works only in a subclass
 * that supplies the query text. A method borrows a connection from the shared connectionManager
 * for the current thread, runs one or two prepared SELECTs, and returns the connection in a
 * finally block. The page-building methods acquire a fresh page, stamp its class, table and
 * schema, and then call the lower-level fillers.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaDesigner;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SchemaObjectStats {
  /**
   * Registers this class's revision marker with ModuleVersion when the class loads; the field is
   * otherwise unread here.
   */
  private static final String VERSION = ModuleVersion.register("$Id: SchemaObjectStats.java 196725 2016-06-09 06:23:32Z exampleuser $");
  /**
   * Message key passed to every NonexistentTableException raised in this class.
   */
  private static final String DATABASE_NONEXISTENTTABLE = "Database-NonexistentTable";
  private static final String OPERATION_NOT_SUPPORTED="This operation is not supported for this database vendor.";
  /**
   * Statement type given to every prepareStatement call in this class; getStatisticsInfoForTable
   * alone uses DatabasePreparedStatementImpl.sSQLSelect instead.
   */
  private static final String SELECT="SELECT";
  private static final String NOT_APPLICABLE="NA";
  private static final String BLOB_TYPE_PLAIN="plain";
  private static final String BLOB_TYPE_EXTERNAL="external";
  private static final String BLOB_TYPE_EXTENDED="extended";
  private static final String BLOB_TYPE_MAIN="main";
  
  
  protected static final LogHelper oLog = new LogHelper(SchemaObjectStats.class);
  /**
   * Shared by all methods for both borrowing and returning connections, so a connection must
   * always go back to the same manager it came from.
   */
  private final ConnectionManager connectionManager;

  public SchemaObjectStats() throws DatabaseException {
    // The cast means construction fails with ClassCastException unless the bridge hands back a
    // JdbcConnectionManager.
    connectionManager = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null);
  }

    /**
     * Puts the table's row count into .pxRowCount as the string from the first column of the first
     * result row. A missing row is reported as NonexistentTableException rather than as a count of
     * zero.
     */
    public void getTableRowCount(String aSchemaName, String aTableName, String aDBName, ClipboardPage aSchemaObjectStats)
        throws DatabaseException 
  {
    DatabaseConnection connection = null;
    DatabasePreparedStatement stmt = null;
    DatabaseResultSetAPI rs = null;
    // The query is resolved before any connection is taken, so a vendor class lacking
    // getRowCountQuery fails here without touching the pool.
    String query = new TableReporter(aSchemaName,aTableName).getQuery(this, TableReporter.GET_ROW_COUNT);
    try //Try for SQLException
    {
      try
      { 
        connection = getConnection(aDBName);
        stmt = connection.prepareStatement(
                    query,
                    null,
                    SchemaObjectStats.SELECT,
                    null);
        // Bind order is table name first, then schema, so the vendor's row count query must
        // declare its placeholders in that order.
        stmt.setString(1,aTableName);
        stmt.setString(2,aSchemaName);
        rs = stmt.executeQuery();
        if(rs.next()) {
          aSchemaObjectStats.putString(".pxRowCount", rs.getString(1));
        }
        else{
          throw new NonexistentTableException(null, 
              DATABASE_NONEXISTENTTABLE,
              new String[] {aTableName,aDBName},
              30,
              query, new String[] {aTableName,aSchemaName});

        }
        }
        
      finally {
        // Result set and statement are closed before the outer finally gives back the connection.
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      }
    } //End try for SQLException
    
    catch (SQLException ex) {
      throw new DatabaseException(ex, ex.getMessage());
    }
    
    finally {
      // Written inline instead of calling returnConnection, with the same null check and effect.
      if(connection != null){
        connectionManager.returnConnection(connection);
      }
    }
    
		  
  }

 
  /**
   * Returns a new page of class Code-Pega-DB-Table that carries table, schema and .pxRowCount; the
   * caller owns the page.
   */
  public ClipboardPage getRowCountForTablePage(String aSchemaName, String aTableName, String aDBName)
      throws DatabaseException
  {
    ClipboardPage schemaObjectStats = ClipboardPageFactoryImpl.acquire();
    schemaObjectStats.putString("pxObjClass", "Code-Pega-DB-Table");
    schemaObjectStats.putString(".pyTableName", aTableName);
    schemaObjectStats.putString(".pySchemaName", aSchemaName);
    getTableRowCount(aSchemaName, aTableName, aDBName, schemaObjectStats);
    return schemaObjectStats;
  }
  
  /**
   * Returns a page carrying per-class counts only when the table has a pxobjclass column;
   * otherwise the page holds just the class, table and schema fields and no pxRowCount.
   */
  public ClipboardPage getRowCountByClassPage(String aSchemaName, String aTableName, String aDBName)
      throws DatabaseException
   {
     ClipboardPage schemaObjectStats = ClipboardPageFactoryImpl.acquire();
     schemaObjectStats.putString("pxObjClass", "Code-Pega-DB-Table");
     schemaObjectStats.putString(".pyTableName", aTableName);
     schemaObjectStats.putString(".pySchemaName", aSchemaName);
     // A missing table surfaces here as an exception from getHasColumn, before any counting query
     // runs.
     Boolean hasObjClass = getHasColumn(aSchemaName,
                                        aTableName,
                                        aDBName,
                                        "pxobjclass");
     if(hasObjClass)
     {
       getTableRowCountByClass(aSchemaName, aTableName, aDBName, schemaObjectStats);
     }
     return schemaObjectStats;
   }

   /**
    * Appends one child page per result row to the pxRowCountByClass page list and writes the sum
    * as pxRowCount. For rows (A, "10") and (B, "5") two child pages are added and pxRowCount
    * becomes "15"; an empty result adds nothing and sets pxRowCount to "0".
    */
   public void getTableRowCountByClass(String aSchemaName, String aObjectName, String aDBName, ClipboardPage aSchemaObjectStats) throws DatabaseException {
	    final String mPxRowCountByClass = "pxRowCountByClass";
	    DatabaseConnection connection = null;
	    DatabasePreparedStatement stmt = null;
	    DatabaseResultSetAPI rs = null;
	    ClipboardPage rowCountByClassPage;
	    PegaClipboardProperty pgList;
	    // The vendor query receives the schema-qualified name, for example "S.T", and takes no
	    // bind parameters, which is why none are set below.
	    String query = new TableReporter(aSchemaName,aObjectName).getQuery(this, TableReporter.GET_ROW_COUNT_GROUP_BY_CLASS);
	    try {
	      try {
	        connection = getConnection(aDBName);
	        stmt = connection.prepareStatement(query, null, SchemaObjectStats.SELECT,
	                                                     null);
	        rs = stmt.executeQuery();
	        int totalRowCount = 0;
	        while (rs.next()) {
	          rowCountByClassPage = ClipboardPageFactoryImpl
	          .acquire();
	          rowCountByClassPage.putString("pxObjClass", "Code-Pega-DB-Table");
	          rowCountByClassPage.putString("pyClassName", rs.getString(1));
	          rowCountByClassPage.putString("pxRowCount", rs.getString(2));
	          // The cast requires pxRowCountByClass to already exist on the target page as a list
	          // property able to take child pages.
	          pgList = (PegaClipboardProperty) aSchemaObjectStats
                                            .getProperty(mPxRowCountByClass);
	          pgList.add(rowCountByClassPage);
	          // Each count must parse as an int; a non-numeric value throws NumberFormatException,
	          // which neither SQLException handler catches.
	          totalRowCount += Integer
	          .parseInt(rs.getString(2));
	        }
	        aSchemaObjectStats.putString("pxRowCount", Integer.toString(totalRowCount));
	      } catch (SQLException ex) {
	        throw new DatabaseException(ex, ex.getMessage());
	      } finally {
	        if (rs != null) {
	          rs.close();
	        }
	        if (stmt != null) {
	          stmt.close();
	        }
	      }
	    } catch (SQLException ex) {
	      throw new DatabaseException(ex, ex.getMessage());
	    }
	    finally {
        // Goes through returnConnection, so a failure in getConnection (connection still null)
        // ends here with nothing to return.
        returnConnection(connection);
      }
	  }
   
   
  /**
   * Writes .pyAverageIndexSize from the first column of the first row; when the query returns no
   * row, the page is left as it was and no exception is raised.
   */
  public void getIndexSize(String aSchemaName, String aTableName, String aDBName, ClipboardPage aSchemaObjectStats) throws DatabaseException {
    DatabaseConnection connection = null;
    DatabasePreparedStatement stmt = null;
    DatabaseResultSetAPI rs = null;
    String query = new TableReporter(aSchemaName,aTableName).getQuery(this, TableReporter.GET_INDEX_SIZE);
    try {
      connection = getConnection(aDBName);
      stmt = connection.prepareStatement(query, null, SchemaObjectStats.SELECT, null);
      rs = stmt.executeQuery();
      if(rs.next())
        aSchemaObjectStats.putString(".pyAverageIndexSize", rs.getString(1));
    } catch (SQLException ex) {
      // The driver's error text is matched against a message naming the schema-qualified relation,
      // for example relation "S.T" does not exist. Only that exact text is turned into
      // NonexistentTableException; every other SQLException becomes a plain DatabaseException.
      String err = "ERROR: relation \"" + aSchemaName + "." + aTableName
          + "\" does not exist";
      if(ex.getMessage().contains(err))
        throw new NonexistentTableException(ex.getCause(),
            DATABASE_NONEXISTENTTABLE, new String[] {
            aTableName, aDBName }, 30,
            query, new String[] { aTableName, aSchemaName });
      else
        throw new DatabaseException(ex, ex.getMessage());
    } finally {
      // Close failures are logged rather than thrown, so they cannot replace the exception already
      // in flight, and the connection below is still returned.
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException ex) {
       oLog.error(ex.getMessage(), ex);
      }
      if (connection != null) {
        connectionManager.returnConnection(connection);
      }
    }
  }
  /**
   * Writes pxMaximumColSize and pxAverageColSize from the first two columns of the first row; no
   * row is reported as a missing table.
   */
  public void getTableMaxAvgColSize(String aSchemaName, String aObjectName, String aDBName, ClipboardPage aSchemaObjectStats,
      String aColName) throws DatabaseException {
    DatabaseConnection connection = null;
    DatabasePreparedStatement stmt = null;
    DatabaseResultSetAPI rs = null;
    try {
      StringBuilder qualifiedtablename = new StringBuilder(aSchemaName + "."
              + aObjectName);
      // The column name and the qualified table name go into the query text itself rather than
      // into bind parameters.
      String query = getMaxAvgColumnSizeQuery(qualifiedtablename
          .toString(), aColName);
      connection = getConnection(aDBName);
      stmt = connection.prepareStatement(query, null, SchemaObjectStats.SELECT, null);
      rs = stmt.executeQuery();
      if(rs.next()) {
      aSchemaObjectStats.putString("pxMaximumColSize", rs.getString(1));
      aSchemaObjectStats.putString("pxAverageColSize", rs.getString(2));
      }
      else{
        throw new NonexistentTableException(null,
            DATABASE_NONEXISTENTTABLE, new String[] {
                aObjectName, aDBName }, 30,
            		query, new String[] { aObjectName, aSchemaName });

        }
    } 
     catch (SQLException ex) {
    	throw new DatabaseException(ex, ex.getMessage());
    }
    catch (Exception ex) {
        throw new DatabaseException(ex, ex.getMessage());
      }
    finally {
      // Unlike the other methods, the connection is returned first and the result set and
      // statement are closed after it.
      returnConnection(connection);
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException ex) {
        oLog.error(ex.getMessage(), ex);
      }
    }
  }
  /**
   * Runs two queries on one connection: first confirming that the table exists, then counting
   * matches for the column. A count above zero means true, so "3" gives true and "0" gives false.
   * A missing table, or a column query that returns no row, raises NonexistentTableException
   * inside the try.
   */
  public boolean getHasColumn(String aSchemaName, String aObjectName, String aDBName, String aColumn)
  throws DatabaseException {
    DatabaseConnection connection = null;
    DatabasePreparedStatement stmt = null, tableExistsStmt = null;
    DatabaseResultSetAPI rs = null, tableExistsRs = null;
    boolean hasColumn;
    try {
      try {
        TableReporter reporter = new TableReporter(aSchemaName,
                                                    aObjectName);
        String query = reporter
        .getQuery(this, TableReporter.HAS_COLUMN);
        // Both queries are resolved before the connection is borrowed, so an unsupported vendor
        // fails without taking one.
        String tableExistsQuery = reporter.getQuery(this, TableReporter.TABLE_EXISTS);
        connection = getConnection(aDBName);
        
        //query 1, checks for table existence
        tableExistsStmt = connection.prepareStatement(
            tableExistsQuery,
            null,
            SchemaObjectStats.SELECT,
            null);
        // The table-exists query binds schema first and then table, matching the contract stated
        // on TABLE_EXISTS.
        tableExistsStmt.setString(1, aSchemaName);
        tableExistsStmt.setString(2, aObjectName);
        tableExistsRs = tableExistsStmt.executeQuery();
        if(tableExistsRs.next()){
          
          //query 2, checks for column, if table exists
          stmt = connection.prepareStatement(
              query,
              null,
              SchemaObjectStats.SELECT,
              null);
          // The column query binds column, table and schema in that order, which differs from the
          // table-exists query above.
          stmt.setString(1, aColumn);
          stmt.setString(2, aObjectName);
          stmt.setString(3, aSchemaName);
            rs = stmt.executeQuery();
          if(rs.next()){
                  hasColumn = Integer.parseInt(rs.getString(1)) > 0;
          }
          else{
            throw new NonexistentTableException(null, 
                DATABASE_NONEXISTENTTABLE,
                new String[] {aObjectName, aDBName},
                30,
                query, new String[] {aObjectName,aSchemaName});
          }
        }
        else{
          throw new NonexistentTableException(null, 
              DATABASE_NONEXISTENTTABLE,
              new String[] {aObjectName, aDBName},
              30,
              query, new String[] {aObjectName,aSchemaName});
        }
      } catch (SQLException ex) {
        throw new DatabaseException(ex, ex.getMessage());
      }
      finally {
        // All four resources are closed here in reverse order of use; the column statement may
        // still be null when the table check failed.
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
        if (tableExistsRs != null) {
          tableExistsRs.close();
        }
        if (tableExistsStmt!= null) {
          tableExistsStmt.close();
        }
      }
    }
   catch (Exception ex) {
      throw new DatabaseException(ex, ex.getMessage());
    }
    
    finally {
       returnConnection(connection);
    }
    // Reached only when both queries returned a row, because every other path throws, so hasColumn
    // is always assigned here.
    return hasColumn;
  }

  /**
   * Builds a table statistics page holding the row count of the table,
   * broken down by class when the table has a pxobjclass column.
   */
  public ClipboardPage getSchemaObjectStats(String aSchemaName, String aObjectName, String aObjectType, String aDBName) throws DatabaseException 
  {
	ClipboardPage rowCountByClassPage = null;
	Boolean hasObjClass = false;
	ClipboardPage schemaObjectStats = ClipboardPageFactoryImpl.acquire();
	schemaObjectStats.putString("pxObjClass", "Code-Pega-DB-Table");
	schemaObjectStats.putString(".pyTableName", aObjectName);
	schemaObjectStats.putString(".pySchemaName", aSchemaName);
    rowCountByClassPage = ClipboardPageFactoryImpl.acquire();
    rowCountByClassPage.putString("pxObjClass", "Code-Pega-DB-Table");
    try
	{
      // For any object type other than Code-Pega-DB-Table, the page returns with only its
      // identifying fields and no query is run.
      if(!aObjectType.equals("Code-Pega-DB-Table"))
	  {
         return schemaObjectStats;
      }
      
      hasObjClass = getHasColumn(aSchemaName,
                                 aObjectName,
                                 aDBName,
                                 "pxobjclass");
      
      // Exactly one counting path runs: per-class counts (which also set the total) when the
      // column exists, otherwise the plain .pxRowCount.
      if(hasObjClass)
      {
        getTableRowCountByClass(aSchemaName, aObjectName, aDBName, schemaObjectStats);
      }
      else
      {
        getTableRowCount(aSchemaName, aObjectName, aDBName, schemaObjectStats);
      }
	}
	finally
	{
	  if(rowCountByClassPage != null)
	  {
		rowCountByClassPage.removeFromClipboard();
	  }
	}
    return schemaObjectStats;
  }

  /**
   * Builds a page that also records .pyDatabaseName; the size fields are added only when
   * getHasColumn finds the column, so a missing column yields a page without pxMaximumColSize or
   * pxAverageColSize.
   */
  public ClipboardPage getColumnSizeForTable(String aSchemaName, String aTableName, String aDBName, String aColName)throws DatabaseException 
  {
    Boolean hasCol = false;
    ClipboardPage schemaObjectStats = ClipboardPageFactoryImpl.acquire();
    schemaObjectStats.putString("pxObjClass", "Code-Pega-DB-Table");
    schemaObjectStats.putString(".pyTableName", aTableName);
    schemaObjectStats.putString(".pySchemaName", aSchemaName);
    schemaObjectStats.putString(".pyDatabaseName", aDBName);
    ClipboardPage rowCountByClassPage = ClipboardPageFactoryImpl.acquire();
    rowCountByClassPage.putString("pxObjClass", "Code-Pega-DB-Table");
    try
	{
      hasCol = getHasColumn(aSchemaName,
                                 aTableName,
                                 aDBName,
                                 aColName);
      
      if(hasCol)
      {
        getTableMaxAvgColSize(aSchemaName, aTableName, aDBName, schemaObjectStats, aColName);
      }
    
	}
	finally
	{
	  if(rowCountByClassPage != null)
	  {
		rowCountByClassPage.removeFromClipboard();
	  }
	}
    return schemaObjectStats;
  }

  /**
   * Package-private; returns an object answering when statistics were last generated, taken from
   * the timestamp in the first column. No row means the table is reported missing.
   */
  PegaSchemaDesigner.StatisticsInformation getStatisticsInfoForTable(String aDbName,
                           String aSchemaName,
                           String aTableName)
      throws DatabaseException
    {
      // Borrowed outside the try, so if getConnection throws, the finally below never runs; there
      // is nothing to return in that case.
      DatabaseConnection connection = getConnection(aDbName);
      String query = null;
      try
      {
        query = new TableReporter(aSchemaName,aTableName).getQuery
            (this,TableReporter.GET_STATISTICS_INFO_FOR_TABLE);
        // The table name is passed as the last prepareStatement argument here, where the other
        // methods pass null.
        DatabasePreparedStatement stmt = connection.prepareStatement
              (query, null,DatabasePreparedStatementImpl.sSQLSelect,aTableName);
        try
        {
          // Binds schema first and then table, so the vendor's statistics query must declare its
          // placeholders in that order.
          stmt.setString(1,aSchemaName);
          stmt.setString(2, aTableName);
          DatabaseResultSet results = (DatabaseResultSet)stmt.executeQuery();
          try
          {
            if (!results.next()) {
              throw new NonexistentTableException(null, 
              		DATABASE_NONEXISTENTTABLE, new String[] {aTableName, aDbName},
                  30, query, new String[] {aSchemaName,aTableName});
            }
            // The timestamp is copied into a final local before results is closed, so the returned
            // object still answers after the result set and connection are released.
            final Timestamp lastRan = results.getTimestamp(1);
            return new PegaSchemaDesigner.StatisticsInformation()
            {
              @Override
              public Timestamp whenWereStatisticsLastGenerated()
              {
                return lastRan;
              }
            };
          }
          finally
          {
            // Nested finally blocks close results, then stmt, then hand back the connection, each
            // step running even when the one before it threw.
            results.close();
          }
        }
        finally
        {
          stmt.close();
        }
      }
      catch (SQLException ex)
      {
        // SQL failures are turned into a DatabaseException by ExceptionInformation, carrying the
        // database name and the query text.
        throw ExceptionInformation.createExceptionDueToDBFailure(ex, 
                                                                 30, "Problem looking up statistics metadata", aDbName, query, new String[] {aTableName, aDbName});
      }
      finally
      {
        returnConnection(connection);
      }


    }

    /**
     * Puts the BLOB storage type of the table into the given page.
     */
    public void getBLOBStorageType(String aSchemaName, String aTableName,
    		String aDBName, ClipboardPage aSchemaObjectStats) throws DatabaseException {
		
    	String type = null;
    	List<String> result;
		String query = new TableReporter(aSchemaName,aTableName).getQuery(this, TableReporter.BLOB_TYPE);
	    
		try {
		    // Reads only column 1, binding table then schema; the first element of the result
		    // decides the storage type.
		    result = executeQuery(aDBName, query, Arrays.asList(aTableName,aSchemaName),1);
	     // No row yields "NA" rather than an exception.
	     if(result.isEmpty())
	     {
	        type = NOT_APPLICABLE;
	     }
	     else{
	    	 // Maps the one-letter codes p, e, m and x to their names; any other code leaves type
	    	 // null, and null is what gets written.
	    	 switch(result.get(0))
	    	  {
	    	  case "p" : 
	    		  type = BLOB_TYPE_PLAIN;
	    		  break;
	    	  case "e" : 
	    		  type = BLOB_TYPE_EXTERNAL;
	    		  break;
	    	  case "m" : 
	    		  type = BLOB_TYPE_MAIN;
	    		  break;
	    	  case "x" : 
	    		  type = BLOB_TYPE_EXTENDED;
	    		  break;
	    	  default:
	    		  break;
	    	  }
	    	}
	      aSchemaObjectStats.putString(".pyBlobStorageType", type);
	   }	    	
		   catch (SQLException e) {
			throw ExceptionInformation.createExceptionDueToDBFailure(e, 30,
					"Problem in executing the query", aDBName, query, new String[] {aTableName,aSchemaName});
		}
    }
    
	/**
	 * Writes pyAverageTableSize as total table space divided by row count. For a space of 8192 and
	 * 4 rows the value is "2048.0"; with zero rows the whole table space is written unchanged,
	 * avoiding a division by zero.
	 */
	public void getAvgRowSize(String aSchemaName, String aTableName,
			String aDBName, ClipboardPage aSchemaObjectStats) throws DatabaseException 
    {
	    TableReporter reporter = new TableReporter(aSchemaName,
                aTableName);
	    String getTableSizeQuery = reporter.getQuery(this, TableReporter.GET_TABLE_SIZE);
	    ClipboardPage schemaObjectStats;
	    Long totalRowCount;
	    double totalTableSpace, avgTableSize = 0.0;
		
	    try{
	    		// A scratch page receives .pxRowCount from getTableRowCount, which is then read
	    		// back and parsed as a long.
	    		schemaObjectStats = ClipboardPageFactoryImpl.acquire();
				getTableRowCount(aSchemaName, aTableName, aDBName, schemaObjectStats);
				totalRowCount = Long.parseLong(schemaObjectStats.getString(".pxRowCount"));
				// The table size query takes no bind values; only the first column of the first
				// row is parsed as a double.
				totalTableSpace = Double.parseDouble(executeQuery(aDBName, getTableSizeQuery, null,1).get(0));
				if(totalRowCount!=0)
				{
					avgTableSize = (totalTableSpace/totalRowCount);	
				}
				else		
				{
					avgTableSize = totalTableSpace;
				}
				aSchemaObjectStats.putString("pyAverageTableSize", String.valueOf(avgTableSize));   
	    }  
	    catch (SQLException e)
		{
	    	// Only SQLException is caught here; a DatabaseException from the row count step passes
	    	// through unwrapped.
	    	throw new  DatabaseException(e, "Problem in executing the query");
			
		}
	    
	}
  /**
   * This function should be implemented for particular database,
   * and return a query that allows other functions to work.
   * @return String
   */
  public String getTableExistsQuery() {
    throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);    
  }
  /**
   * This function should be implemented for particular database,
   * and return a query that allows other functions to work
   * @return String
   */
  public String getRowCountQuery(){
    throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);
  }
  /**
   * This function should be implemented for particular database,
   * and return a query that allows other functions to work
   * @return String
   */
  public String getHasColumnQuery() {
    throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);    
  }
  
  /**
   * Not reached by TableReporter or by any method of this class.
   */
  public String getAvgBlobSizeQuery(String aQualfiedTable) {
    throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);    
  }
  public String getMaxAvgBlobSizeQuery(String aQualfiedTable) {
    throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);    
  }
 
  /**
   * Reached through TableReporter with the schema-qualified name, for example "S.T".
   */
  public String getRowCountGroupByClassQuery(String aQualfiedTable) {
    throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);    
  }
  
  /*
   * This method shall be implemented by respective DBVendor class which shall retrieve all the statistical info associated with the database
   */
  public String getStatisticsInfoQuery(){
    throw new UnsupportedOperationException("This operation is not supported for this database vendor");          
  }
 
  /*
   * This method shall be implemented by respective DBVendor class which shall retrieve the blob storage type for a blob column
   */
  public String getStorageTypeForBLOB(){
    throw new UnsupportedOperationException("This operation is not supported for this database vendor");          
  }

  /**
   * This method shall be implemented by respective DBVendor class which shall retrieve the size of the table
   */
  public String getTableSizeQuery(String aQualifiedTable) {
	  throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);    
  }
  /**
   * Reached through TableReporter with the schema-qualified name; getIndexSize binds no parameters
   * to the query it returns.
   */
  public String getIndexSizeQuery(String aQualifiedTable) {
	  throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);    
  }
  /**
   * 
   * Maps a query type to the vendor specific query for a table.
   *
   */
  public class TableReporter {
    /**
     * Get row count into field:
     * 0 - integer row count
     */
    public static final int GET_ROW_COUNT = 0;
    /**
     * Get row count group by class,
     * which must be run using a query
     * with the class name in the
     * first column
     * 0 - class name, 1 - integer row count
     */
    public static final int GET_ROW_COUNT_GROUP_BY_CLASS = 1;
    
    /**
     * Type codes 4 and 5 are not defined, so getQuery returns null for them.
     */
    public static final int HAS_COLUMN = 3;
    
    public static final int GET_STATISTICS_INFO_FOR_TABLE = 6;
    
    /**
     * This query takes the schema name and the table name as parameters.
     * If the table is found, the query should
     * return a non-empty result set.
     */
    public static final int TABLE_EXISTS = 7;
    
    public static final int BLOB_TYPE = 8;
	    
    public static final int GET_TABLE_SIZE = 9;
    
    public static final int GET_INDEX_SIZE = 2;
    
    
    private String schemaName;
    
    /**
     * Declared as Object but only ever set from a String; in getQuery it is joined into the
     * qualified name through string concatenation.
     */
    private Object objectName;
    
    /**
     * Being an inner class, TableReporter is created only from SchemaObjectStats code, and the
     * query methods it calls belong to the instance passed to getQuery.
     */
    TableReporter(String schemaName, String objectName) {
      this.schemaName = schemaName;
      this.objectName = objectName;
    }
    
    /**
     * Returns null for an unknown type, and callers go on to use that value as the query text.
     * Only the group-by-class, index size and table size queries receive "schema.object"; the
     * others rely on bind parameters set by the caller.
     */
    public String getQuery(SchemaObjectStats aReporter, int aQueryType) {
      StringBuilder qualifiedtablename = new StringBuilder(schemaName + "." + objectName);

      switch (aQueryType) {
        case GET_ROW_COUNT:
          return aReporter.getRowCountQuery();
        case GET_ROW_COUNT_GROUP_BY_CLASS:
          return aReporter.getRowCountGroupByClassQuery(qualifiedtablename.toString());
        case GET_INDEX_SIZE:
          return aReporter.getIndexSizeQuery(qualifiedtablename.toString());
        case HAS_COLUMN:
        	return aReporter.getHasColumnQuery();
        case GET_STATISTICS_INFO_FOR_TABLE:
          return aReporter.getStatisticsInfoQuery();
        case TABLE_EXISTS:
          return aReporter.getTableExistsQuery();
        case BLOB_TYPE:
          return aReporter.getStorageTypeForBLOB();
        case GET_TABLE_SIZE:
          return aReporter.getTableSizeQuery(qualifiedtablename.toString());
        default:
          return null;
      }
    }
  }

  private DatabaseConnectionImpl getConnection(String dbName) throws DatabaseException{
    // The connection is tied to the thread found in ThreadContainer, so these methods must run on
    // a thread that has a thread container set.
    return(DatabaseConnectionImpl) connectionManager.getConnection(dbName,(IPRThread) ThreadContainer.get(),false);
  }
  
  /**
   * Safe on null so that finally blocks can call it even when getConnection failed.
   */
  private void returnConnection(DatabaseConnection connection) throws DatabaseException{
    if(connection != null){
      connectionManager.returnConnection(connection);
    }
  }
  
  /**
   * Called by getTableMaxAvgColSize with the qualified table name and the column name.
   */
  public String getMaxAvgColumnSizeQuery(String aQualifiedTable, String aColumnName){
    throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);    
  }

  public String getMaxRowSizeForTable(String aTableName, String aSchemaName, String aDBName) throws DatabaseException {
    throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);    
  }

  public String getBlockSizeForDb(String aDBName) throws DatabaseException {
    throw new UnsupportedOperationException(OPERATION_NOT_SUPPORTED);    
  }
  
  /**
   * Binds each prepValues entry as a string to positions 1, 2 and so on, in list order; null means
   * no binds. Returns every collected value as a string, using its own connection, which it gives
   * back before returning.
   */
  public List<String> executeQuery(String aDbName, String mSql, List<String> prepValues,int maxResultIndex) throws DatabaseException, SQLException
	{
    
		DatabaseConnection connection = null;
		DatabasePreparedStatement pstmt = null;
		DatabaseResultSetAPI rs = null;
    int resultIndex = 1;

		List<String> results = new ArrayList<String>();
		try
		{
			connection= getConnection(aDbName);
			pstmt = connection.prepareStatement(mSql, null, SchemaObjectStats.SELECT, null);
			if(prepValues !=null)
			{
				
        int index=1;
				for(String value : prepValues)
				{
					pstmt.setString(index,value);
          index++;
					}
				}
				rs = pstmt.executeQuery();
        // cycle through columns 1..maxResultIndex, collecting them row after row
        while (rs.next()) {
          // With maxResultIndex 1 this returns column 1 of every row; with 2, three rows give row1
          // column1, row2 column2, row3 column1, so a single value is taken from each row.
          results.add(rs.getString(resultIndex));
          if(++resultIndex > maxResultIndex){
            resultIndex = 1;
            }
          }
		
        } 
		finally
		{
        if (rs != null) {
				rs.close();
          }
        if (pstmt != null) {
				pstmt.close();
          }
				// The connection is returned in the same finally block right after the result set
				// and statement are closed, so callers never hold it.
				returnConnection(connection);
		}
		return results;
	}

}
