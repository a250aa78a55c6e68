/*
 * Runs a SQL query through the platform's database list API and returns each result row as a new
 * clipboard page of the given record class, serving as its own Iterator. The constructor builds a
 * list specification from the SQL, runs the list and keeps the result-set iterator. hasNext closes
 * and drops that iterator once rows run out, so a caller that reads to the end frees it without
 * calling release.
 */
package com.lanritec.decision.dsm.batch;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

/**
 * The BatchReader implementation class for RDB(Relational Database system).
 */
public final class RDBListBatchReader implements BatchReader, Iterator<ClipboardPage>
{
	public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor";
	public static final String VERSION = ModuleVersion.register("$Id: RDBListBatchReader.java 0 2019-10-10 14:59:39Z - $");
	private final String recordClass;
	
	private ResultSetIterator resultSetIterator;
	private final PublicAPI tools;

	public RDBListBatchReader(PublicAPI tools, String sql, String recordClass)
	{
		this.tools = tools;
		this.recordClass = recordClass;
	    ClipboardPage query = tools.createPage("Code-Pega-List", "");
	    // The current pyMaxRecords parameter is copied onto the query page before the parameter
	    // itself is set to "0", so these two lines must stay in this order.
	    query.putString("pyMaxRecords", tools.getParamValue("pyMaxRecords"));
	    tools.putParamValue("pyMaxRecords", "0");
	    PegaDatabase db = (PegaDatabase) tools.getDatabase();
	    
	    RDBListSpecification listSpec;
		try
		{
			listSpec = db.createRDBListSpec(sql, query);
		}
		catch (DatabaseException e)
		{
			throw new PRRuntimeException("Cannot create rdb list specification for sql batch execution. SQL=" + sql, e);
		}
	    ResultSetPackager resultSetPackager = listSpec.getResultSetPackager();
	    
	    try
	    {
			db.list(listSpec, resultSetPackager);
		}
	    catch (DatabaseException e)
	    {
		    try
			{
				// The packager is closed before the error is rethrown. Any failure from that close
				// is swallowed, so callers see the listing error rather than the cleanup error.
				resultSetPackager.close();
			}
			catch (DatabaseException e1)
			{
				// ignored; the original failure is rethrown below
			}
	    	throw new PRRuntimeException("Cannot list the database", e);
		}
	    try
	    {
			resultSetIterator = resultSetPackager.getResults();
		}
	    catch (DatabaseException e)
	    {
		    try
			{
				resultSetPackager.close();
			}
			catch (DatabaseException e1)
			{
				// ignored; the original failure is rethrown below
			}
	    	throw new PRRuntimeException("Cannot get the result list iterator", e);
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext()
	{
		// The iterator is null after release or after the end was reached, so from then on every
		// hasNext call returns false.
		if (resultSetIterator == null || (!resultSetIterator.hasNext()))
		{
			release();
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	public ClipboardPage next()
	{
		try
		{
			// Each call turns the next result row's string map into a fresh page.
			return convertToPage(resultSetIterator.next(), recordClass);
		}
		catch (DatabaseException e)
		{
			throw new PRRuntimeException("Cannot get the next record for batch iterator", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanritec.decision.dsm.batch.BatchReader#release()
	 */
	public void release()
	{
		if (resultSetIterator != null)
		{
			resultSetIterator.close();
			// Clearing the reference makes release safe to call again and lets hasNext report the
			// end.
			resultSetIterator = null;
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	public void remove()
	{
		throw new UnsupportedOperationException("RDBBatchIterator does not support remove");
	}

	private ClipboardPage convertToPage(StringMap map, String className)
	{
		ClipboardPage page = tools.createPage(className, "");
		// Every key in the row map is copied to the page as a string property under the same name.
		for (Object key : map.keySet())
		{
			page.putString((String) key, map.getString((String) key));
		}
		return page;
	}
}
