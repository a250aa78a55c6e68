package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.StreamPageImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;

/**
 * A class that represents the packaging of results from a list to be
 * compatible with API expectations.
 */

class PageResultPackager implements InternalResultPackager
{
  public static final String COPYRIGHT =
 "Copyright (c) 2003  Example Vendor";

  public final static String VERSION = ModuleVersion.register("$Id: PageResultPackager.java,v 1.31 2006/04/26 21:10:33 devuser Exp $");
  private static final LogHelper oLog = new LogHelper(PageResultPackager.class);

  /**
   * The database that the packager's results come from.
   */
  private final DatabaseImpl mDB;

  /**
   * The list page that results will be put into.  This is also provided on
   * the {@link com.lanritec.belvarex.engine.database.PageListSpecification} for which this packager was created.
   */
  protected final ClipboardPage mListPage;

  /**
   * The instance class that rows were chosen from.  This is also provided on
   * the {@link com.lanritec.belvarex.engine.database.PageListSpecification} for which this packager was created.
   */
  private final ClassDefinition mInstanceClass;

  /**
   * The statement currently being processed against
   */
  private DatabasePreparedStatement mStmt = null;
  
  /**
   * The result set currently being processed (accessed indirectly through
   * the ResultPageIterator that was created to process the results).
   */
  private DatabaseResultSet mResultSet = null;
  
  /**
   * The connection that the result set is drawn from
   */
  private DatabaseConnection mConnection = null;
  
  /**
   * The name of the DB that mConnection is associated with.
   */
  private String mDBName;

  /**
   * List specification that created this PageResultPackager
   */
  protected PageListSpecification mListSpec;
  
  /**
   * Creates a packager for results.
   *
   * @param aListSpec    The list specification the results are for
   * @param aListPage    A Page that is going to have the Results
   * @param aDB          The Database Session the list was done under.
   */
  PageResultPackager(PageListSpecification aListSpec, 
                     ClipboardPage aListPage,
                     Database aDB) throws DatabaseException
  {
    mDB = (DatabaseImpl) aDB;
    mListPage = aListPage;
    mListSpec = aListSpec;
    String listClassName = mListPage.getString("pyObjClass");
    
    mInstanceClass = (ClassDefinitionImpl)
                       ClassMap.getClassMap().getDef(listClassName);
  }

  /**
   *Gets the designation for the type of the list.
   *
   * @return  The designation.
   */
  protected String getListType()
  {
    return "List";
  }

  /**
   * Gets the designation for the type of an inherited list.
   *
   * @return  The designation.
   */
  protected String getInheritedListType()
  {
    return "ListInherited";
  } 

  /**
   * Packages the results from a brick list into the page that it was intended
   * to be mapped to
   *
   * @param aStmt            The statement that was listed to
   * @param aListInfo        Information about the list itself
   */
  public void packageResults(DatabasePreparedStatement aStmt, 
                             ListInformation aListInfo)
                                                    throws DatabaseException
  {
    try
    {
      mStmt = aStmt;
      mResultSet = aStmt.getResultSet();

      ResultPageIterator resultIter =
        ResultPageIterator.createResultPageIteratorForResults(
            mListSpec,
            mResultSet,
            aListInfo,
            (mListPage instanceof StreamPageImpl),
            mDB);
      
      int originalResultCount = 0;
      // if a subsequent page is being requested then the original result count
      // from the list page should be preserved.  If this is the first page
      // then the results, if any, should be removed
      if ( mListPage.getString("pxMore").equals("true") )
      {
        String resultCountVal = mListPage.getString("pxResultCount");
        try
        {
          // An unparsable earlier count is treated as 0, so the total covers only this page.
          originalResultCount = Integer.parseInt(resultCountVal);
        }
        catch (NumberFormatException numberFormatEx)
        {
          oLog.warn("The original result count on this " +
                    "list page is invalid: \""+resultCountVal+"\"; " +
                    "and original results will be ignored.");
        }
      }
      else
      {
        // On a first page, earlier results are cleared. On a follow-up page they are kept and
        // counted through pxResultCount.
        mListPage.remove("pxResults");
      }
      
      
      // stuff the costs of the query into properties
      mListPage.putString("pxCostColumns",
              String.valueOf(aListInfo.mExposedColumnConditionCount));
      mListPage.putString("pxCostKeyParts",
              String.valueOf(aListInfo.mInstanceNameConditionCount));
      mListPage.putString("pxCostOfFilter",
              String.valueOf(aListInfo.mPostQueryConditionCount));
      
      mListPage.putString("pxSelectStatement", aListInfo.mQuery);
      
      int resultCount =
        createResultPages(mListSpec.getMaxResultCount(), resultIter, mListPage);
      
      if ( mListSpec instanceof ConditionListSpecification )
      {
        mListPage.putString("pxBrowseType",
          ((ConditionListSpecification) mListSpec).getObjectClass() == null ?
              getListType() :
              getInheritedListType());
      }

      // The page is marked as having more results only when it is exactly full and the iterator
      // still holds a row. That extra row, fetched because of the +1 limit, supplies pxNextKey but
      // is not added to the results.
      if ((mListSpec.getMaxResultCount() > 0) &&
          (resultCount == mListSpec.getMaxResultCount()) && 
          (resultIter.hasNext()))
      {
        String nextHandle =
          ((StringMap) resultIter.next()).getString("pzInsKey");
        mListPage.putString("pxMore", "true");
        mListPage.putString("pxNextKey", nextHandle);
      }
      else
      {
        mListPage.putString("pxMore", "false");
      }
      
      // stuff number of records in the list
      PALImpl pal = (PALImpl) mDB.getThread().getPAL();
      PALCount pcResultsReturned = 
        (PALCount) pal.getStatVal(mInstanceClass.isRule() ?
            PALStatistic.oRuleBrowseReturned :
            PALStatistic.oOtherBrowseReturned);
      // The reported count is cumulative across pages. For example, 50 earlier results plus 20 now
      // gives 70.
      int nTotalResults = resultCount + originalResultCount;
      mListPage.putString("pxResultCount", String.valueOf(nTotalResults));
      pcResultsReturned.add(nTotalResults);
      
      // mConnection must have been set by getConnection before packaging; the reporter reads its
      // ID and database name.
      Reporter.Action action = 
        mDB.getReporter().createAction(
          mConnection.getID(),
          mDB.getThread(),
          Reporter.Operation.oListResultCount,
          resultCount,
          mStmt.getPreparedStatementSQL(),
          mStmt.getSQLOperation(),
          mConnection.getDBName(),
          mStmt.getTableName(),
          mStmt.getInsertList(),
          mInstanceClass.getName(),
          StringUtils.concat(0, "List on class ", mInstanceClass.getName(), 
                             " returned ", 
                             String.valueOf(resultCount), 
                             " instances"));
      action.record();
    }
    catch (SQLException ex)
    {
      // 30 is passed through as given to the failure helper.
      throw ExceptionInformation.createExceptionDueToDBFailure(
         ex,
         30,
         "There was a problem processing the results of a database list",
         aStmt.getConnection().getDBName(),
         aStmt.getPreparedStatementSQL(), aStmt.getInserts());
    }
  }

  
  /**
   * Creates the result pages
   *
   * @param aMaxResultCount  The maximum number of results to allow per page.
   *      A value of 0 means no limit.
   * @param aResultIter      A ResultPageIterator that produces ClipboardPage
   *      instances.
   * @param aListPage        The page which will have the result pages
   *      resulting from the processing.
   *
   * @return The number of results that were returned.
   */
  protected int createResultPages(int aMaxResultCount, 
                                ResultPageIterator aResultIter,
                                ClipboardPage aListPage)
                                               throws DatabaseException
  {
    int resultCount = 0;
    ClipboardPropertyAPI resultListProperty;
    if (mListSpec.useLightweightList())
    {
      resultListProperty = (ClipboardPropertyAPI) aListPage.getProperty("pxLightweightResults");
    }
    else
    {
      resultListProperty = (ClipboardPropertyAPI) aListPage.getProperty("pxResults");
    }
    while (aResultIter.hasNext())
    {
      resultListProperty.addDuringDatabaseList(aResultIter.next());
      resultCount++;
      // A limit of 0 never triggers the break, so every remaining row is added.
      if (aMaxResultCount > 0 && (resultCount == aMaxResultCount))
      {
        break;
      }
    }
    return resultCount;
  }

    
  /**
   * Informs the packager that the results are being moved to their final
   * destination and the packager can record PAL statistics for the items if
   * needed.
   */
  public void recordStats() throws DatabaseException
  {
    if ( (mListSpec instanceof ConditionListSpecification) && 
         ((ConditionListSpecification) mListSpec).recordPALStats() )
    {
      PALImpl pal = (PALImpl) mDB.getThread().getPAL();
      PALDuration listTimer =
        (PALDuration) pal.getStatVal(mInstanceClass.isRule() ?
            PALStatistic.oRuleBrowseElapsed :
            PALStatistic.oOtherBrowseElapsed);
      mListPage.putString("pxElapsedTime",listTimer.getTimes().formatWall(false));
    }
  }

  /**
   * Packaging errors are not reported here.
   *
   * @param ex   The error
   */
  public void reportError(Throwable ex)
  {
  }

  
  /**
   * Question Answered:
   *      From what database would results from doing this list come from.
   *      A null return indicates that the list is not (or cannot be
   *      satisfied by the database
   *
   * @return The name of the database the list is going to get results from
   */
  protected String getDBName()
  {
    // A resolved database name is cached. On lookup failure null is returned and nothing is
    // cached, so the next call retries.
    if (mDBName == null)
    {
      try
      {
        ClassDefinition instanceClass = mListSpec.getInstanceClass();
        String listClassName = instanceClass.getName();
        DatabaseTableImpl dbTable =
          ClassMap.getClassMap().getTableName(listClassName, mDB);
        mDBName = dbTable.getDBName();
      }
      catch (DatabaseException ex)  // unable to get from db
      {
        return null;
      }
    }
    return mDBName;
  }

  /**
   * Question Answered:
   *      Gets the database connection associated with the list.
   *
   * @return The database target for the list
   * @throws DatabaseException  The database is not configured correctly
   */
  public DatabaseConnection getConnection() throws DatabaseException
  {
    String dbName = this.getDBName();
    if (dbName == null)
    {
      throw new ConfigurationException(
        "Cannot figure out which database this list should go against");
    }
    
    ClassDefinition instanceClass = mListSpec.getInstanceClass();
    String listClassName = instanceClass.getName();
    DatabaseTableImpl dbTable =
       ClassMap.getClassMap().getTableName(listClassName, mDB);
    // The table is looked up again here and mDBName is overwritten, so close() returns the
    // connection under the name it was taken from.
    mDBName = dbTable.getDBName();
    mConnection = mDB.getConnectionStore().getConnection(mDBName);
    return mConnection;
  }

  /**
   * Perform any packager cleanup needed when finished with packaging the
   * results.
   */
  public void close() throws DatabaseException
  {
    try
    {
      // The result set is closed before the statement, and the statement before the connection is
      // returned. Nothing is released when no connection was obtained.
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
        mDB.getConnectionStore().returnConnection(mConnection, mDBName);
      }
    }
    catch (SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure(ex,
         30,
         "Problem closing connection for a list", 
         mDBName, 
         mStmt == null? null : mStmt.getPreparedStatementSQL(),
         mStmt == null? null : mStmt.getInserts());
    }
  }

  
  /**
   * Gets the prepared statement object the packager is expecting to be used
   * to produce the results it is packaging.
   *
   * @return The result prepared statement (null if one has not been provided)
   */
  public DatabasePreparedStatement getStmt()
  {
    return mStmt;
  }
}
