/*
 * Runs a SQL query under PostgreSQL EXPLAIN and returns the plan as text. The prefixed statement
 * is run through executeRDB into the caller's results page. The rows are then read back from that
 * page's pxResults list and the QUERY PLAN column of each row is joined into one string. A
 * DatabaseException is rethrown unchanged and any other exception is wrapped in a new one.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Iterator;

public class PostgresSchemaDesignerAction implements SchemaDesignerAction
{
	private static final String  VERSION =  ModuleVersion.register("$Id$");
	/**
	 * The Query Plan Constant
	 */
	public static final String QUERY_PLAN_CONST = "QUERY PLAN";

	/*
	 * (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.access.database.schema.SchemaDesignerAction#getExplainPlan(com.lanritec.belvarex.priv.database.PegaDatabase, java.lang.String, java.lang.String, com.lanritec.belvarex.pub.clipboard.ClipboardPage)
	 */
	@Override
	public String getExplainPlan(PegaDatabase db,String dbName,String aQuery,ClipboardPage aResultsPage) throws DatabaseException
	{
		String rVal = "";
		try
		{
			// The given query is appended after "EXPLAIN " as is, so it must be a single statement
			// that PostgreSQL can explain.
			String query = "EXPLAIN "+aQuery;
			db.executeRDB(query, aResultsPage, false, false, true, dbName);
			ClipboardProperty property = aResultsPage.getProperty("pxResults");
			Iterator it = property.iterator();
			while(it.hasNext())
			{
				ClipboardPage page = ((ClipboardProperty) it.next()).getPageValue();
				// A newline goes before every row, so plan rows "Seq Scan" and "Filter" give
				// "\nSeq Scan\nFilter". An empty result leaves the initial "".
				rVal = rVal + "\n" + page.getString(QUERY_PLAN_CONST);
			}
		}
		catch(DatabaseException dex)
		{
            throw dex;
		}
        catch(Exception ex)
        {
            // Only non-database failures reach here, for example a missing pxResults property, and
            // the message carries the original query text.
            throw new DatabaseException(ex,"Unable to fetch explain plan for query "+aQuery);
        }
		return rVal;
	}

}
