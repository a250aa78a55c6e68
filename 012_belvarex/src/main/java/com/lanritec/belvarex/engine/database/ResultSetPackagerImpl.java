package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;

/**
 * Wraps the outcome of one executed statement: either a row iterator stored on the list page or an
 * update count. Results can be handed out once and the packager closed once.
 */
public class ResultSetPackagerImpl implements ResultSetPackager, InternalResultPackager
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ResultSetPackagerImpl.java,v 1.17 2006/05/03 21:07:24 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(ResultSetPackagerImpl.class);

  // -1 indicates that there are results to display but we haven't looked at them yet
  private int mResultCount = -1;
  private final RDBListSpecificationImpl mListSpec;
  private final DatabaseImpl mDB;
  private DatabasePreparedStatement mStmt = null;
  private DatabaseConnection mConnection = null;
  private String mDBName;
  private final int mMaxResultCount;
  // hold on to the list page 'cause we'll have to chuck stuff on it
  private final ClipboardPage mListPage;
  private ResultSetIteratorImpl mResultSetIter = null;
  private boolean mReturnedResults = false;
  private boolean mClosed = false;


  public ResultSetPackagerImpl(RDBListSpecificationImpl aListSpec, ClipboardPage aListPage, Database aDB)
  {
    mListSpec = aListSpec;
    mListPage = aListPage;
    mDB = (DatabaseImpl) aDB;
    // Passed on to the iterator as its row cap, where 0 means no cap.
    mMaxResultCount = mListSpec.getIndexOfLastResultToReturn();
  }

  public void packageResults(DatabasePreparedStatement aStmt, ListInformation aListInfo)
    throws DatabaseException
  {
    mStmt = aStmt;
    try
      {
	DatabaseResultSet resultSet = aStmt.getResultSet();
	// there was a result set
	if (resultSet != null)
	  {
	    mResultSetIter = new ResultSetIteratorImpl(resultSet, aStmt, mMaxResultCount, mListSpec.getListCounter(2), mListSpec.getResultCounter(2), mDB.getDateFormat(), mDB);
	    // The list page holds the iterator, so whoever reads it from the page shares it with this
	    // packager.
	    mListPage.putObject("pxResultIterator", mResultSetIter);
	  }
	else
	  {
	    // if it is a update, delete, or creation statement that means we'll get an update count:
	    // (docs: For explicitly submitted SQL statements, the return value will be the row count for
	    // SQL Data Manipulation Language (DML) statements.)
	    // so save it here
	    mResultCount = aStmt.getUpdateCount();
	  }
      }
    catch (SQLException ex)
      {
	throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem processing list results",  aStmt.getConnection().getDBName(), mStmt.getPreparedStatementSQL(), mStmt.getInserts());
      }
  }

  /**
   * Stays -1 while rows are being returned through the iterator; it is set only for statements
   * with no result set.
   */
  public int getUpdateCount()
  {
    return mResultCount;
  }

  /**
   * Returns null when the statement produced an update count instead of rows.
   */
  public ResultSetIterator getResults() throws DatabaseException
  {
    if (mReturnedResults) { throw new IllegalStateException("This result packager can only return its results one time"); }
    mReturnedResults = true;
    // this could really be null - say if you are deleting by query...
    return mResultSetIter;
  }

  public void close() throws DatabaseException
  {
    try
      {
	if (mClosed) { throw new IllegalStateException("This result set packager has already been closed"); }
	// With no iterator the connection and statement are released here; with one, the iterator's
	// close frees them, so they are never returned twice.
	if (mResultSetIter == null)
	  {
	    if (mConnection != null)
	      {
		if (mStmt != null) mStmt.close();
		mDB.getConnectionStore().returnConnection(mConnection, mDBName);
	      }
	    // it is possible that there were no rows ...
	  }
	else
	  {
	    mResultSetIter.close();

	  }
	// Set only after a successful close, so a close that throws can be attempted again.
	mClosed = true;
      }
    catch (SQLException ex)
      {
	throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem closing connection for a list", mDBName, mStmt == null ? null :  mStmt.getPreparedStatementSQL(), mStmt == null ? null : mStmt.getInserts());
      }

  }

  /**
   * Also records mDBName, which close uses when returning the connection; it must be called before
   * close for that branch to release anything.
   */
  public DatabaseConnection getConnection() throws DatabaseException
  {
    // the database name comes from the list spec, or from the table mapped to the instance class
    ClassDefinition instanceClass = mListSpec.getInstanceClass();
    if (instanceClass == null)
      {
	mDBName = mListSpec.getDBName();
      }
    else
      {
	String listClassName = instanceClass.getName();
	DatabaseTableImpl dbTable = ClassMap.getClassMap().getTableName(listClassName, mDB);
	mDBName = dbTable.getDBName();
      }
    mConnection = mDB.getConnectionStore().getConnection(mDBName);
    return mConnection;
  }


  public void reportError(Throwable ex)
  {
    // blame the list once again
    DatabaseImpl.reportErrorOnMsgPage(mListPage, "There was a problem performing a database query: " + ex.getMessage(), ex);
  }


  public void recordStats() throws DatabaseException
  {
    // Writes -1 when rows were returned through the iterator instead of an update count.
    mListPage.putString("pxResultCount", String.valueOf(mResultCount));
  }

  public DatabasePreparedStatement getStmt()
  {
    return mStmt;
  }

}
