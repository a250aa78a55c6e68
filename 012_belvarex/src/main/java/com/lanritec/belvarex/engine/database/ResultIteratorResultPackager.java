package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;

/**
 * This ResultPackager returns an iterator that iterates over the results and
 * returns each result as a ClipboardPage
 */
public class ResultIteratorResultPackager implements InternalResultPackager
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ResultIteratorResultPackager.java,v 1.14 2006/04/26 21:10:27 asmith Exp $");


  /*##############################################################################
   ## non-protected member variables.
   ###############################################################################
   */
  /**
   * mResultPageIter iterates over pages, where the page is the element type of the
   * iterator
   */
  private ResultPageIterator mResultPageIter = null;

  /**
   * mDB is the database that was used to execute the list
   */
  private final DatabaseImpl mDB;

  /**
   * mStmt is the statement used to execute the list.  This statement
   * will be closed when we are close.
   */
  private DatabasePreparedStatement mStmt = null;

  /**
   * mResultSet is the result set produced by executing mStmt.  This result set
   * will be closed when we are close.
   */
  private DatabaseResultSet mResultSet = null;
  private DatabaseConnection mConnection = null;

  private String mDBName;

  private boolean mForceV6ResultsPage;

  /**
   * mReturnedResults is a boolean that is set to true when this class is asked to return
   * its results.  Once the class has been asked to return the results, it is not allowed to be
   * asked to return its results again.
   */
  private boolean mReturnedResults = false;

  //##############################################################################
  // Public methods implementing ResultPackager
  //###############################################################################

  /**
   * Constructor.  aListSpec is the list specification.  aDB is the database that will
   * be used to execute the list.
   */
  ResultIteratorResultPackager(ConditionListSpecification aListSpec, Database aDB, boolean aForceV6ResultsPage)
  {
    mListSpec = aListSpec;
    mDB = (DatabaseImpl) aDB;
    mForceV6ResultsPage = aForceV6ResultsPage;
  }

  /**
   * Receives a results set from the database.  Produces a ResultIterator
   * from the results.
   */
  public void packageResults (DatabasePreparedStatement aStmt,
                              ListInformation aListInfo)
          throws DatabaseException
  {
    try
    {
      mStmt = aStmt;
      // The statement stays open so the iterator can read rows lazily; close() releases the
      // statement and result set once iteration ends.
      mResultSet = mStmt.getResultSet();
      mResultPageIter = ResultPageIterator.createResultPageIteratorForResults(
              mListSpec,
              mResultSet,
              aListInfo,
              mForceV6ResultsPage,
              mDB);
    }
    catch (SQLException ex)
    {
      // The code 30 and mDBName travel with the failure. mDBName is null if getConnection() was
      // never called.
      throw ExceptionInformation.createExceptionDueToDBFailure(ex,
              30,
              "There was a problem processing the results of a database list",
              mDBName,
              aStmt.getPreparedStatementSQL(),
              aStmt.getInserts());
    }
  }

  /**
   * This does nothing; no statistics are recorded for iterator-based lists.
   */
  public void recordStats () throws DatabaseException
  {

  }

  /**
   * This method always throws UnsupportedOperationException.
   */
  public void packageResults (int aResultCount, ListInformation aListInfo)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Errors passed here are ignored.
   */
  public void reportError (Throwable ex)
  {
  }

  /**
   * Return an iterator that iterates over results, where each result is a page of
   * type ClipboardPage.
   *
   * @return Iterator
   *     an iterator of type ClipboardPage
   */
  public ResultPageIterator getResultIter () {
      // A second call throws, so only a single consumer can take the iterator.
      if (mReturnedResults) {
          throw new IllegalStateException("This result packager can only return its results one time");
      }
      mReturnedResults = true;
      return mResultPageIter;
  }

  /**
   * Close any open database resources.
   *
   */
  public void close () throws DatabaseException
  {
    try
    {
      // Cleanup only happens when getConnection() obtained a connection. The result set is closed
      // before the statement, and the statement before the connection is returned to the pool.
      if (mConnection != null)
      {
        if (mStmt != null)
        {
          if (mResultSet != null)
          {
            mResultSet.close();
          }
          mStmt.close();
        }
        // Return the connection to the pool.
        mDB.getConnectionStore().returnConnection(mConnection, mDBName);
      }
    }
    catch (SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure(ex,
              30,
              "Problem closing connection for a list",
              mDBName,
              mStmt == null ? null : mStmt.getPreparedStatementSQL(),
              mStmt == null ? null : mStmt.getInserts());
    }
  }

  /**
   * mListSpec is the list specification being executed.
   */
  private final ConditionListSpecification mListSpec;

  public DatabaseConnection getConnection () throws DatabaseException
  {

    ClassDefinition instanceClass = mListSpec.getInstanceClass();
    String listClassName = instanceClass.getName();
    ClassMap classMap = ClassMap.getClassMap();
    DatabaseTableImpl dbTable = classMap.getTableName(listClassName, mDB);
    // This records which database the class's table lives in; close() and the error reports use
    // the same name later.
    mDBName = dbTable.getDBName();
    mConnection = mDB.getConnectionStore().getConnection(mDBName);

    return mConnection;
  }

  /**
   * Returns the statement used to execute the list.
   *
   * @return the prepared statement, or null if no results have been packaged.
   */
  public DatabasePreparedStatement getStmt () {
    return mStmt;
  }

}
