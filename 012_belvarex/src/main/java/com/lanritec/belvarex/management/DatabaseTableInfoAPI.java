/*
 * Builds XML reports about database tables for management callers: ListTableNames names the tables
 * that belong to databases in use, and ListRecordCount counts the rows of one table per class.
 * Each method opens its root element with initialize, appends child elements through the
 * ManagementAPIHelper append methods, and closes with finish, or with processException on failure,
 * before exchanging the buffer for the returned string. Both read table definitions through the
 * current thread's Database by listing Data-Admin-DB-Table instances, and isListedTable repeats
 * that listing to accept a table name before ListRecordCount puts it into query text.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.ConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DatabaseTableInfoAPI extends ManagementAPIHelper
{
    public final static String COPYRIGHT = "Copyright (c) 2005 Example Corp.";

    public final static String VERSION   = ModuleVersion.register("$Id: DatabaseTableInfoAPI.java,v 1.6 2006/04/26 21:10:08 dev3 Exp $");

    final private static LogHelper oLog = new LogHelper(DatabaseTableInfoAPI.class);

    /**
     * TABLE_INFO is the root element of ListRecordCount and TABLES the root of ListTableNames;
     * TABLE, RECORD_COUNTS, CLASS and TOTAL name child elements.
     */
    final private static String TABLE_INFO = "TableInfo";
    final private static String TABLES     = "Tables";
    final private static String TABLE      = "Table";
    final private static String RECORD_COUNTS = "RecordCounts";
    final private static String CLASS         = "Class";
    final private static String COUNT         = "Count";
    final private static String TOTAL         = "Total";
    final private static PRNodeImpl oNode = (PRNodeImpl)PREnvironment.getNodeContainer();


    /**
     * Invoke the Bean to execute the command
     *
     * @return The status as a big string!
     *
     */

	public static String ListTableNames()
	{
         StringBuffer sb = StringBufferFactory.acquire(3000);
         // Lowercased names of the databases counted as in use, used only as a set (every value is
         // ""), so table definitions match their database without regard to case.
         HashMap hmdb = new HashMap();
         initialize(sb, TABLES);
         
         PRThreadImpl theThread = (PRThreadImpl)ThreadContainer.get();
         
         try
		 {
             ConnectionManager cmHandle = ConnectionManager.getInstance(false, true, null);

            // Loop through each of the databases RULES knows about ..
            ArrayList alNames = cmHandle.getDatabaseNames();

            for (int i= 0; i<alNames.size(); i++)
            {
                // Get the database name for this database
                String sDBName = (String) alNames.get(i);

               	//
				// Only tables of databases that have failed or have managed connections are listed.
				//
				int nConnectionCount = cmHandle.getManagedConnectionCountForDB(sDBName);
				boolean bHasFailed = cmHandle.hasDatabaseFailed(sDBName);

				// A database counts as in use when it has failed or holds at least one managed
				// connection; one with 0 connections that has not failed is left out, and so are
				// its tables.
				if(bHasFailed || nConnectionCount !=0)
				{
					hmdb.put(sDBName.toLowerCase(),"");
				}
            }
            
            // Names already reported, so a table defined more than once for in-use databases
            // appears once; names compare with exact case here, and output order follows HashMap
            // iteration rather than the listing.
            HashMap hmtables = new HashMap();
            Database db = theThread.getDatabase();
            ClipboardPage outputPage = ClipboardPageFactory.acquire(); 
            outputPage.putString("pxObjClass","Code-Pega-List");
            outputPage.putString("pyObjClass","Data-Admin-DB-Table");
            outputPage.putString("pyMaxRecords","0");
            // Fills pxResults with one page per table definition, each carrying pyTableName and
            // pyDatabaseName.
            db.list(outputPage,false);
            Iterator iter = outputPage.getProperty("pxResults").iterator();
            while (iter.hasNext())
            {
               ClipboardPage table = ((ClipboardProperty)iter.next()).getPageValue();
               String tn = table.getString("pyTableName");
               String dbname = table.getString("pyDatabaseName");
               if (!hmtables.containsKey(tn) && hmdb.containsKey(dbname.toLowerCase()))
               {
                  hmtables.put(tn,"");
               }
            }
            
            iter = hmtables.keySet().iterator();
            
            while(iter.hasNext())
            {
                appendElementWithAtts(sb, TABLE);
                appendAttribute(sb,"Name",(String)iter.next());
                appendElementWithAttsEnd(sb);
            }
        }
        catch (DatabaseException e)
        {
        	String msg = "DatabaseException occured. Problem obtaining table names: "+e.getMessage();
            // The early return skips finish, so the report holds the processException error
            // instead of a table list.
            processException(sb, msg, TABLES);
        	return StringBufferFactory.exchangeForString(sb);
        }
        finish(sb, TABLES);
        return StringBufferFactory.exchangeForString(sb);
    }


	public static String ListRecordCount(String aTable)
	{
        StringBuffer sb = StringBufferFactory.acquire(3000);
        initialize(sb, TABLE_INFO);

		// aTable is inserted into the query text, which is run only after isListedTable has
		// matched it; grouping by pxObjClass gives one row per class.
		String rdbQuery = StringUtils.concat(0,
			"select pxObjClass as \"className\", count(*) as \"recordCount\" from {Table: ",
			aTable,
			"} group by pxObjClass"
		);

        PRThreadImpl theThread = (PRThreadImpl)ThreadContainer.get();
		try
		{
            Database db = theThread.getDatabase();
			// A null or unknown name yields an error report before any query runs.
			if (!isListedTable(db, aTable))
			{
				String msg = "Problem obtaining results from database: unknown table " + aTable;
				processException(sb, msg, TABLE_INFO);
				return StringBufferFactory.exchangeForString(sb);
			}
			ClipboardPage recordInfoListPage = theThread.createPage("Code-Pega-List", "recordInfoList");
			recordInfoListPage.putString("pyMaxRecords", "0");
			try
			{
				db.executeRDB(rdbQuery, recordInfoListPage);
			} 
			catch (DatabaseException dbe)
			{
				// When the grouped query throws, a plain count of the whole table runs instead and
				// its single row gets className "[not applicable]", so the loop below still finds
				// both columns; if this query also fails, the outer handler reports it.
				rdbQuery = StringUtils.concat(0, "select count(*) as \"recordCount\" from {Table: ", aTable, "}");
				db.executeRDB(rdbQuery, recordInfoListPage);
				ClipboardProperty results = recordInfoListPage.getProperty("pxResults");
				ClipboardPage page = results.getPageValue(1);
				page.putString("className","[not applicable]");
			}
			ClipboardProperty resultList = recordInfoListPage.getProperty("pxResults");
			
			Iterator li = resultList.iterator();
			ClipboardPage onePage;
	
			appendElementStart(sb, RECORD_COUNTS);
			String className;
			String recordCount;
			int total = 0;
			
			while( li.hasNext() )
			{
				onePage = ((ClipboardProperty)li.next()).getPageValue();
		
				className = onePage.getString("className");
                recordCount = onePage.getString("recordCount");
                // Total sums the per-class counts, e.g. counts 3 and 5 give Total 8; a count that
                // is not a decimal integer makes parseInt throw, and the general Exception handler
                // reports it.
                total += Integer.parseInt(recordCount);
				appendElementWithAtts(sb, CLASS);
				appendAttribute(sb,"Name",className);
		        appendAttribute(sb,"Count",recordCount);
				appendElementWithAttsEnd(sb);
			}
			appendElementEnd(sb, RECORD_COUNTS);
            appendSimpleElement(sb, TOTAL, total);
	
		} 
        catch (DatabaseException e)
		{
			String msg = "DatabaseException occured. Problem obtaining results from database: "+e.getMessage();
			processException(sb, msg, TABLE_INFO);
			return StringBufferFactory.exchangeForString(sb);
		}
        catch (Exception e)
		{
			String msg = "Exception : problem getting database table record counts: "+e.getMessage();
			processException(sb, msg, TABLE_INFO);
			return StringBufferFactory.exchangeForString(sb);
		}
		finish(sb,TABLE_INFO);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Returns true when aTable equals, ignoring case, the pyTableName of some listed table
	 * definition; null is rejected before listing, and the list is read anew on each call.
	 */
	private static boolean isListedTable(Database aDb, String aTable) throws DatabaseException
	{
		if (aTable == null)
		{
			return false;
		}
		ClipboardPage outputPage = ClipboardPageFactory.acquire();
		outputPage.putString("pxObjClass","Code-Pega-List");
		outputPage.putString("pyObjClass","Data-Admin-DB-Table");
		outputPage.putString("pyMaxRecords","0");
		aDb.list(outputPage,false);
		Iterator iter = outputPage.getProperty("pxResults").iterator();
		while (iter.hasNext())
		{
			ClipboardPage table = ((ClipboardProperty)iter.next()).getPageValue();
			if (aTable.equalsIgnoreCase(table.getString("pyTableName")))
			{
				return true;
			}
		}
		return false;
	}
}
