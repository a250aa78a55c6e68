package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the Data-Admin-DB-Table entries for a list of classes from the base
 * table. Replacement pages, keyed by class name, can be supplied; they are
 * returned in place of the entries read from the database for those classes.
 * 
 */
public class DatabaseTableReader {

	private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: DatabaseTableReader.java 207392 2016-08-08 21:02:13Z DrewHolloway $");

	private final com.lanritec.belvarex.data.external.access.TableInformation mBaseTableInfo;
	private final boolean mIsMultiTenantEnv;
	private final com.lanritec.belvarex.data.external.access.ConnectionManager mConnectionManager;
	
  private Map<String, ClipboardPage> mReplacements = new HashMap<String, ClipboardPage>();

	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(DatabaseTableReader.class);
	
	/**
	 * Constructs the DatabaseTableReader object
	 * 
	 * @param baseTableInfo
	 * @param isMultiTenantEnv
	 * @param connectionManager
	 */
	public DatabaseTableReader(com.lanritec.belvarex.data.external.access.TableInformation baseTableInfo,
	      boolean isMultiTenantEnv, com.lanritec.belvarex.data.external.access.ConnectionManager connectionManager) {
	  mBaseTableInfo = baseTableInfo;
	  mIsMultiTenantEnv = isMultiTenantEnv;
    mConnectionManager = connectionManager; 
	}

	/**
	 * Sets the replacement pages, keyed by class name.
	 * 
	 * @param replacements
	 */
	public void addReplacements(Map<String, ClipboardPage> replacements) {
    mReplacements = replacements;
	}

  public com.lanritec.belvarex.priv.database.PageResultSetIterator getTablesForClasses(java.util.List<String> classesNeedingInfo, com.lanritec.belvarex.data.external.access.DatabaseConnection connection) 
      throws SQLException, DatabaseException {
    Iterator classIter;
    com.lanritec.belvarex.data.external.access.DatabasePreparedStatement stmt = null;
    String sql = null;
    
    try {
      sql = generateDataAdminDBTableQuery(classesNeedingInfo);
      stmt = connection.prepareStatement(sql, "Data-Admin-DB-Table", 
            com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl.sSQLSelect, mConnectionManager.getFullyQualifiedBaseTableName());
      // Bind order must follow the placeholder order in generateDataAdminDBTableQuery: object
      // class, each class name, the deleted flag, then the two tenant ids.
      int bindIdx = 1;
      stmt.setString(bindIdx++, "Data-Admin-DB-Table");
      for (classIter = classesNeedingInfo.iterator(); classIter.hasNext();) 
      {
        stmt.setString(bindIdx++, (String) classIter.next());
      }
      if (mBaseTableInfo.hasDeletedColumn()) 
        stmt.setBoolean(bindIdx++, false);
      if (mIsMultiTenantEnv) {
        // match rows of the shared tenant or of the current tenant
        stmt.setString(bindIdx++, "shared");
        stmt.setString(bindIdx++, getTenantId());
      }

      if(oLog.isDebugEnabled())
      {
        oLog.debug("Performing query to get database locations of classes: " + sql);
      }
      
      // Do the query
      com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet resultSet = (com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet) stmt.executeQuery();
      
      // With replacements, the rows are read fully into a list and the statement is closed at
      // once; without them, the open statement and result set pass to the returned iterator, and
      // the caller must close it.
      if(!mReplacements.isEmpty()) {
        List<ClipboardPage> pages = getMappingsWithReplacements(resultSet, classesNeedingInfo);
        resultSet.close();
        stmt.close();
        return new ListIterator(pages);
      }
      return new DatabaseIterator(stmt, resultSet);
    } catch (SQLException e) {
      if (stmt != null)
      {
        try
        {
      	stmt.close();
        }
        catch(SQLException ex)
        {
      	oLog.error(ex);
        }
      }
      // The statement is closed before rethrowing; on success it is closed here or passed to the
      // returned iterator for closing.
      throw com.lanritec.belvarex.data.internal.access.ExceptionInformation.createExceptionDueToDBFailure(e, 0,
          "Database exception when reading table information for classes, aDBName, aSQL, aSQLInserts",
          mBaseTableInfo.getName().getDBName(), sql, null);
    }
  }

  /**
   * @return tenantId
   */
	private String getTenantId()
	{
		com.lanritec.belvarex.pub.context.PRThread prtRef = ThreadContainer.get();
	    // With no thread bound to the current context, the default shared tenant's hash is used.
	    String tenantId = (prtRef != null) ? ((com.lanritec.belvarex.session.external.mgmt.IPRRequestor )prtRef.getRequestor()).getTenantIDHash() : com.lanritec.belvarex.exec.external.util.TenantIdentifier.oDefaultShared.getTenantHash();
	    return tenantId;
	}

	/**
	 * @param classesNeedingInfo
	 * @return query to get Admin DB Table entries
	 */
  private String generateDataAdminDBTableQuery(java.util.List<String> classesNeedingInfo) throws DatabaseException {

    StringBuilder query = com.lanritec.belvarex.priv.factory.StringBuilderFactory.acquire(2048);
    query.append("select pzPVStream from ").append(mConnectionManager.getFullyQualifiedBaseTableName()).append(" where pxObjClass = ?");
    // With an empty class list the IN clause is left out, so every Data-Admin-DB-Table row that
    // passes the other filters is returned.
    if(classesNeedingInfo.size() > 0)
    {
      query.append(" AND pyClassName IN (");
      // For three classes this adds " ?,  ?,  ?" inside the parentheses, one placeholder per
      // class.
      for(int i = 1; i <= classesNeedingInfo.size(); ++i)
      {
        query.append(" ?");
        if(i < classesNeedingInfo.size())
        {
          query.append(", ");
        }
      }
      query.append(")");
    }   
    if (mBaseTableInfo.hasDeletedColumn())
      query.append(" and (pzDeleted is null or pzDeleted = ?)");
    if (mIsMultiTenantEnv) {
      // match rows of the shared tenant or of the current tenant
      query.append(" and (").append("pzTenantId").append(" = ? ").
      append("or ").
      append("pzTenantId").
      append(" = ?)");
    }
    // Rows come back sorted by pxInsName.
    query.append(" order by pxInsName");

    return com.lanritec.belvarex.priv.factory.StringBuilderFactory.exchangeForString(query);
  }
  
  private static ClipboardPage getDBTableFromResults(com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet resultSet) 
  throws SQLException, BadInstanceDataException 
  {
    // read the page from the stream column
    int streamType = resultSet.getMetaData().getColumnType(1);
    ClipboardPage dbPage = (ClipboardPage) com.lanritec.belvarex.data.internal.access.PageDatabaseMapperImpl.getInstance().populatePageOrStringMapFromStreamColumn(resultSet, 1, streamType, false, true, false, "Data-Admin-DB-Table");
    return dbPage;
  }
  
  /**
   * @param resultSet
   * @param classesSearchedFor
   * @return a list of clipboard pages for tables corresponding to specified classes on specified connection
   * @throws BadInstanceDataException
   * @throws SQLException
   */
  private List<ClipboardPage> getMappingsWithReplacements(com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet resultSet, List<String> classesSearchedFor) 
      throws BadInstanceDataException, SQLException {
    
    List<ClipboardPage> combinedResults = new ArrayList<ClipboardPage>();
    // Rows are grouped by class name, so neither row order nor the order of classesSearchedFor
    // matters, and every row of a class is kept.
    Map<String, List<ClipboardPage>> pagesFromDB = new TreeMap<String, List<ClipboardPage>>(String.CASE_INSENSITIVE_ORDER);
    while(resultSet.next()) {
      ClipboardPage pageFromDB = getDBTableFromResults(resultSet);
      String rowClass = pageFromDB.getString("pyClassName");
      List<ClipboardPage> rows = pagesFromDB.get(rowClass);
      if(rows == null) {
        rows = new ArrayList<ClipboardPage>();
        pagesFromDB.put(rowClass, rows);
      }
      rows.add(pageFromDB);
    }
    
    for(String className : classesSearchedFor) {
      // check if we need to replace it
      if(mReplacements.containsKey(className)) {
        // A replacement is used in place of the database rows for that class.
        combinedResults.add(mReplacements.get(className));
      }
      // otherwise, the DB pages for this class are the copies we want to return
      else if(pagesFromDB.containsKey(className)) {
        // A class with neither a replacement nor a matching row is left out of the results.
        combinedResults.addAll(pagesFromDB.get(className));
      }
    }
    
    return combinedResults;
  }
  
  private static class ListIterator implements com.lanritec.belvarex.priv.database.PageResultSetIterator {
    
    Iterator<ClipboardPage> mIter;
    
    public ListIterator(List<ClipboardPage> list) {
      mIter = list.iterator();
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.database.PageResultSetIterator#hasNext()
     */
    public boolean hasNext() {
      return mIter.hasNext();
    }

/* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.database.PageResultSetIterator#next()
     */
    public ClipboardPage next() {
      return mIter.next();
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.database.PageResultSetIterator#close()
     */
    public void close() {
      // nothing to do here
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.database.PageResultSetIterator#remove()
     */
    public void remove() {
    	// Removing is unsupported, since the list is only a snapshot of results.
    	throw new UnsupportedOperationException("remove is not supported by this iterator");
		
    }
    
  }
  
  private static class DatabaseIterator implements com.lanritec.belvarex.priv.database.PageResultSetIterator {
    
    private final com.lanritec.belvarex.data.external.access.DatabasePreparedStatement stmt;
    private final com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet resultSet;
    
    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(DatabaseIterator.class);
    
    public DatabaseIterator(com.lanritec.belvarex.data.external.access.DatabasePreparedStatement stmtPar, com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet result) {
      stmt = stmtPar;
      resultSet = result;
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.database.PageResultSetIterator#hasNext()
     */
    public boolean hasNext() {
      try {
        // The result set's cursor moves on each hasNext call, so each hasNext must be followed by
        // exactly one next; calling hasNext twice skips a row.
        return resultSet.next();
      } catch (SQLException e) {
        throw new PRRuntimeException(e);
      }
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.database.PageResultSetIterator#next()
     */
    public ClipboardPage next() {
      try {
        // Reads the row at the current cursor position; the cursor does not move here.
        return getDBTableFromResults(resultSet);
      } catch (Exception e) {
        throw new PRRuntimeException(e);
      }
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.database.PageResultSetIterator#close()
     */
    public void close() {
      try {
        resultSet.close();
      } catch (SQLException e) {
        oLog.error(e);
      }
      // Each close is attempted separately, so a failure closing the result set still lets the
      // statement close.
      try {
        stmt.close();
      } catch (SQLException e) {
        oLog.error(e);
      }
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.database.PageResultSetIterator#remove()
     */
    public void remove() {
      throw new UnsupportedOperationException("remove is not supported by this iterator");	
    }
    
  }
}
