/*
 * Fills a clipboard list page with the rows of an already executed list query and records what
 * that query cost. packageResults wraps the statement's result set in a ResultPageIterator.
 * createResultPages then copies up to the spec's maximum number of rows into the page's result
 * list. packageResults sets the paging properties pxMore, pxNextKey and pxResultCount, adds the
 * count to a PAL counter and records a reporter action. The statement, result set and connection
 * are kept in fields so that close() can release them. packageResults reads mConnection, so
 * getConnection must have been called first.
 */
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
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.Date;

class PageResultPackager implements InternalResultPackager
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: PageResultPackager.java,v 1.33 2007/02/23 18:06:20 devuser1 Exp $");
    private static final LogHelper oLog = new LogHelper(PageResultPackager.class);

    /**
     * The Database passed to the constructor must be a DatabaseImpl; the cast fails for any other
     * implementation.
     */
    private final DatabaseImpl mDB;
    protected final ClipboardPage mListPage;
    private final ClassDefinition mInstanceClass;

    // The following are released in close()
    private DatabasePreparedStatement mStmt = null;
    /**
     * These stay null until packageResults runs, so close() skips them when nothing was executed.
     */
    private DatabaseResultSet mResultSet = null;
    /**
     * Assigned only by getConnection; close() returns it to the connection store under mDBName.
     */
    private DatabaseConnection mConnection = null;

    private String mDBName;  // Set by getDBName() and getConnection()
    protected PageListSpecification mListSpec;

    /**
     * These are overridable hooks that supply the pxBrowseType value for plain and inherited
     * condition lists.
     */
    protected String getListType()
    {
        return "List";
    }

    protected String getInheritedListType()
    {
        return "ListInherited";
    }

    /** Creates a packager that fills the given list page with the results of the given list specification. */
    PageResultPackager(PageListSpecification aListSpec, ClipboardPage aListPage, Database aDB)
            throws DatabaseException
    {
        mDB = (DatabaseImpl) aDB;
        mListPage = aListPage;
        mListSpec = aListSpec;

        String listClassName = mListPage.getString("pyObjClass");
        // The list class is taken from the page's pyObjClass. isRule() on it later picks the rule
        // or non-rule PAL statistics.
        this.mInstanceClass = ClassMap.getClassMap().getDef(listClassName);
    }

    /** Given a DatabasePreparedStatement and the summary information on the list we were running it with,
     * create the result pages and fill them in.  Also fill in the common information required by list pages.
     */
    public void packageResults(DatabasePreparedStatement aStmt, ListInformation aListInfo)
            throws DatabaseException
    {
        try
        {
            mStmt = aStmt;
            mResultSet = aStmt.getResultSet();

            // The iterator is told whether the list page is a streaming page, so it can build its
            // rows for that kind of page.
            ResultPageIterator resultIter = ResultPageIterator.createResultPageIteratorForResults(
                    mListSpec,
                    mResultSet,
                    aListInfo,
                    mListPage instanceof StreamPageImpl,
                    mDB
            );

            int originalResultCount = 0;
            // When pxMore is "true", the incoming page is a continuation and its old count is kept
            // and added to the new one. For example, "50" carried over plus 50 new rows gives a
            // pxResultCount of 100. An unparsable count is logged and treated as 0. Otherwise, old
            // pxResults are removed so the page holds only this query's rows.
            if (mListPage.getString("pxMore").equals("true"))
            {
            	String resultCountVal = mListPage.getString("pxResultCount");
                try
                {
                	originalResultCount = Integer.parseInt(resultCountVal);
                }
                catch (NumberFormatException numberFormatEx)
                {
                	oLog.warn(new StringBuffer().append("The original result count on this list page is invalid: \"")
                    		.append(resultCountVal).append("\"; and original results will be ignored.").toString());
                }
            }
            else
            {
            	mListPage.remove("pxResults");
            }

            // These properties describe the cost of the list query.
            mListPage.putString("pxCostColumns",
                    String.valueOf(aListInfo.mExposedColumnConditionCount));
            mListPage.putString("pxCostKeyParts",
                    String.valueOf(aListInfo.mInstanceNameConditionCount));
            // number of conditions evaluated in memory after the query
            mListPage.putString("pxCostOfFilter",
                    String.valueOf(aListInfo.mPostQueryConditionCount));
            // Record the sql statement used to query the database.
            mListPage.putString("pxSelectStatement", aListInfo.mQuery);

            // This returns the number of rows copied in this call only. It never exceeds a
            // positive maximum.
            int resultCount = createResultPages(mListSpec.getMaxResultCount(), resultIter, mListPage);

            // A condition list with no object class is reported with getListType(), and one with
            // an object class with getInheritedListType().
            if (mListSpec instanceof ConditionListSpecification)
            {
                mListPage.putString("pxBrowseType",
                        ((ConditionListSpecification) mListSpec).getObjectClass() == null ?
                                getListType() : getInheritedListType()
                );
            }

            // There are more rows only when the cap was positive, was reached exactly and the
            // iterator still has a row. For example, with a maximum of 50 and 51 rows, 50 are
            // copied and the key of row 51 becomes pxNextKey. With a maximum of 0 there is no cap,
            // so pxMore is always "false".
            if ((mListSpec.getMaxResultCount() > 0)
                    && (resultCount == mListSpec.getMaxResultCount())
                    && (resultIter.hasNext()))
            {
                // The extra row is consumed only to read its pzInsKey; it is not added to the
                // page.
                String nextHandle = ((StringMap)resultIter.next()).getString("pzInsKey");

                mListPage.putString("pxMore", "true");
                mListPage.putString("pxNextKey", nextHandle);
            }
            else
            {
                mListPage.putString("pxMore", "false");
            }

            PALImpl pal = (PALImpl)mDB.getThread().getPAL();
            PALCount pcResultsReturned = (PALCount)pal.getStatVal(mInstanceClass.isRule() ?
                    PALStatistic.oRuleBrowseReturned : PALStatistic.oOtherBrowseReturned
            );
            // The page count and the PAL counter use the total across continuations, but the
            // reporter action below reports only this call's resultCount.
            int nTotalResults = resultCount + originalResultCount;
            mListPage.putString("pxResultCount", String.valueOf(nTotalResults));
            pcResultsReturned.add(nTotalResults);

            // Record a reporter action for this list
            Reporter.Action action = mDB.getReporter().createAction(mConnection.getID(),
                    mDB.getThread(), Reporter.Operation.oListResultCount, resultCount,
                    mStmt.getPreparedStatementSQL(), mStmt.getSQLOperation(), mConnection.getDBName(), 
					mStmt.getTableName(), mStmt.getInsertList(),
                    mInstanceClass.getName(), StringUtils.concat( 0, "List on class ", 
                            mInstanceClass.getName(), " returned ", String.valueOf(resultCount),
                            " instances"));
            action.record();
        }
        catch (SQLException ex)
        {
            // SQL failures are rethrown as a DatabaseException carrying the database name, the SQL
            // text and its insert values.
            throw ExceptionInformation.createExceptionDueToDBFailure(ex,
                    30, "There was a problem processing the results of a database list",
                    aStmt.getConnection().getDBName(),
                    aStmt.getPreparedStatementSQL(),
                    aStmt.getInserts());
        }
    }

    /** Creates the actual pxResults entries from the supplied result iterator, up to the maximum number of results.
     */
    protected int createResultPages(int aMaxResultCount, ResultPageIterator aResultIter, ClipboardPage aListPage)
            throws DatabaseException
    {
        int resultCount = 0;
        ClipboardPropertyAPI resultListProperty; //top level page list

        // Rows go either to pxLightweightResults or to pxResults, depending on the spec. pxResults
        // is the property that packageResults clears for a fresh list.
        if(mListSpec.useLightweightList())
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
            // A maximum of zero or less means no limit. Breaking at the cap leaves the next row
            // unread, so packageResults can still see it with hasNext().
            if ((aMaxResultCount > 0) && (resultCount == aMaxResultCount))
            {
                // We've got to stop iterating on the result iterator, even though there may be more items
                break;
            }
        }
        return resultCount;
    }

    public void recordStats()
            throws DatabaseException
    {
        // Elapsed time is written only for condition lists that ask for PAL stats. The query
        // timestamp is written in every case.
        if (mListSpec instanceof ConditionListSpecification &&
                ((ConditionListSpecification)mListSpec).recordPALStats())
        {
            PALImpl pal = (PALImpl)mDB.getThread().getPAL();
            PALDuration listTimer = (PALDuration)pal.getStatVal(
                    mInstanceClass.isRule()? PALStatistic.oRuleBrowseElapsed : PALStatistic.oOtherBrowseElapsed);
            mListPage.putString("pxElapsedTime", listTimer.getTimes().formatWall(false));
        }
        mListPage.putString("pxQueryTimeStamp", PRDateFormat.formatInternalDateTime(new Date()));
    }

    /** Errors are not reported by this packager.
     */
    public void reportError(Throwable ex)
    {
    }

    // Computed on first use and cached in mDBName; returns null if the table cannot be determined.
    protected String getDBName()
    {
        // A found name is cached. A DatabaseException returns null without caching, so the next
        // call looks it up again.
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
            catch (DatabaseException ex)
            {
                return null;
            }
        }
        return mDBName;
    }

    public DatabaseConnection getConnection() throws DatabaseException
    {
        String dbName = getDBName();
        // If no database can be resolved, the list fails here with a ConfigurationException
        // instead of asking the store for a null name.
        if (dbName == null)
            throw new ConfigurationException("Cannot figure out which database this list should go against");

        ClassDefinition instanceClass = mListSpec.getInstanceClass();
        String listClassName = instanceClass.getName();

        DatabaseTableImpl dbTable =
                ClassMap.getClassMap().getTableName(listClassName, mDB);
        mDBName = dbTable.getDBName();

        // The connection is kept in mConnection so that packageResults can report its ID and
        // close() can return it.
        mConnection = mDB.getConnectionStore().getConnection(mDBName);
        return mConnection;
    }

    public void close() throws DatabaseException
    {
        try
        {
            // Resources are released innermost first: the result set, then the statement, then the
            // connection. The statement and result set are closed only when a connection was
            // obtained.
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
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
                    "Problem closing connection for a list", mDBName,
                    (mStmt == null? null : mStmt.getPreparedStatementSQL()),
                    (mStmt == null? null : mStmt.getInserts()));
        }
    }

    public DatabasePreparedStatement getStmt()
    {
        return mStmt;
    }

}
