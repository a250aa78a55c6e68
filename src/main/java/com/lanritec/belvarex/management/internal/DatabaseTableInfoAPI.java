/*
 * Builds the management replies about database tables: a list of table names whose databases are
 * in use, and per-class record counts for one table, optionally limited to one tenant. Each public
 * entry point acquires a pooled StringBuffer, opens a root element with initialize and appends
 * child elements. It then either closes the root with finish or writes an error element with
 * processException, and returns the text through exchangeForString. Queries go through the
 * Database of the PRThreadImpl found in ThreadContainer, so an active thread must be present. The
 * defined-table check used by the count path lists Data-Admin-DB-Table instances the same way the
 * name listing does.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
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

/**
 * This class provides Management API capability for obtaining information on 
 * records stored in the BelvaRex databases. 
 *
 */
public class DatabaseTableInfoAPI extends ManagementAPIHelper {

    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: DatabaseTableInfoAPI.java,v 1.7 2007/03/13 16:33:43 jdoe Exp $");
	static Class databaseTableInfoAPIClass;
    /**
     * The Class is resolved once through loadClass and cached in the static field, so the null
     * test only loads it on first use.
     */
    private static final LogHelper oLog = new LogHelper(databaseTableInfoAPIClass == null ? (databaseTableInfoAPIClass = loadClass("com.lanritec.belvarex.management.internal.DatabaseTableInfoAPI")) : databaseTableInfoAPIClass);
	private static final String TABLE_INFO = "TableInfo";
	private static final String TABLES = "Tables";
	private static final String TABLE = "Table";
	private static final String RECORD_COUNTS = "RecordCounts";
	private static final String CLASS = "Class";
	private static final String COUNT = "Count";
	private static final String TOTAL = "Total";
    private static final PRNodeImpl oNode = (PRNodeImpl)PRNodeImpl.getInstance();

	
     /**
     * The tables are the same for every tenant: the list of a tenant is the list of all tables.
     */
    public static String ListTableNames(String aTenantName)
    {
        return ListTableNames();
    }

    /** 
      * This API returns a List of available table names.
      * Only tables of databases that have managed connections or have
      * failed are returned.
      *
      */
    public static String ListTableNames()
    {
        // Starts with a capacity of 3000 characters; each return below hands the buffer back to
        // the factory through exchangeForString.
        StringBuffer sb = StringBufferFactory.acquire(3000);
        HashMap hmdb = new HashMap();
        initialize(sb, TABLES);
        // The cast thread must be present, because its Database runs the table listing below.
        PRThreadImpl theThread = (PRThreadImpl)ThreadContainer.get();
        try
        {
            ConnectionManager cmHandle = com.lanritec.belvarex.common.PREngineProvider.getData().getConnectionManager();
            ArrayList alNames = cmHandle.getDatabaseNames();
        	// Collects the lowercased names of databases that have at least one managed connection
        	// or a failover cause; a database with 0 connections and no failure is left out, so
        	// its tables are never listed.
        	for(int i = 0; i < alNames.size(); i++)
        	{
        		String sDBName = (String)alNames.get(i);
				int nConnectionCount = cmHandle.getManagedConnectionCountForDB(sDBName);
				boolean bHasFailed = (cmHandle.getFailoverCause(sDBName) != null);
                if(bHasFailed || nConnectionCount != 0)
					hmdb.put(sDBName.toLowerCase(), "");
        	}
            HashMap hmtables = new HashMap();
            Database db = theThread.getDatabase();
            ClipboardPage outputPage = ClipboardPageFactory.acquire();
            outputPage.putString("pxObjClass", "Code-Pega-List");
            outputPage.putString("pyObjClass", "Data-Admin-DB-Table");
            outputPage.putString("pyMaxRecords", "0");
            db.list(outputPage, false);
            Iterator iter = outputPage.getProperty("pxResults").iterator();
            while(iter.hasNext()) 
            {
                ClipboardProperty nextprop = (ClipboardProperty)iter.next();
                ClipboardPage table = nextprop.getPageValue();
                String tn = table.getString("pyTableName");
                String dbname = table.getString("pyDatabaseName");
                // hmtables removes duplicates, so a table defined for two in-use databases gives
                // one Table element; the database name is lowercased to match the keys stored
                // above.
                if(!hmtables.containsKey(tn) && hmdb.containsKey(dbname.toLowerCase()))
                    hmtables.put(tn, "");
        	}
        	// Table elements come out in HashMap key order, not sorted.
        	iter = hmtables.keySet().iterator();
        	while(iter.hasNext()) 
        	{
        		appendElementWithAtts(sb, TABLE);
        		appendAttribute(sb, "Name", (String)iter.next());
        		appendElementWithAttsEnd(sb);
        	}
        } 
        catch(DatabaseException e)
        {
            // report the failure in place of the table names
            String msg =  (new StringBuffer()).append("DatabaseException occured. Problem obtaining table names: ").append(e.getMessage()).toString();
            // Writes the error element under the Tables root, and the early return skips finish.
            processException(sb, msg, TABLES);
            return StringBufferFactory.exchangeForString(sb);
        }
        finish(sb, TABLES);
        return StringBufferFactory.exchangeForString(sb);
    }

    /** 
     * Returns count of records in the specified table, grouped by class.
     * If the grouped query fails, a single total count is returned with the
     * class name "[not applicable]". If an Exception is encountered, it will
     * return an exception element.
     * 
     * @param aTable - name of the database table to retrieve record counts.
     * 
     * @return   a TableInfo element holding a RecordCounts element with one Class
     *           element (Table, Name, Count attributes) per class, followed by a
     *           Total element.
     */
    public static String ListRecordCount(String aTable)
    {
        // A null tenant makes the query count every row of the table.
        return ListRecordCount(aTable, null);
    }

    /**
     * The record counts of the table's rows of one tenant (their pzTenantId is the tenant's hash);
     * of all rows when no tenant is named.
     */
    public static String ListRecordCount(String aTable, String aTenantName)
    {
        StringBuffer sb = StringBufferFactory.acquire(3000);
        initialize(sb, TABLE_INFO);
        // An empty tenant name is treated like null, so no tenant filter is applied.
        boolean byTenant = aTenantName != null && aTenantName.length() > 0;
        // For aTable "pr_data" with a tenant, the text is "select pxObjClass as \"className\",
        // count(*) as \"recordCount\" from {Table: pr_data} where pzTenantId =
        // {recordInfoList.filterTenant} group by pxObjClass".
        String rdbQuery = StringUtils.concat(0, "select pxObjClass as \"className\", count(*) as \"recordCount\" from {Table: ", aTable, "}",
            byTenant ? " where pzTenantId = {recordInfoList.filterTenant}" : "", " group by pxObjClass");
        PRThreadImpl theThread = (PRThreadImpl)ThreadContainer.get();
        try
        {
            Database db = theThread.getDatabase();
            // The table name must match a defined table before any query runs; otherwise the reply
            // is an error element saying "Table not defined".
            if(!isDefinedTableName(db, aTable))
            {
                String msg =  (new StringBuffer()).append("Table not defined: ").append(aTable).toString();
                processException(sb, msg, TABLE_INFO);
                return StringBufferFactory.exchangeForString(sb);
            }
            // The page name must stay "recordInfoList", because the query reads filterTenant from
            // a page of that name.
            ClipboardPage recordInfoListPage = theThread.createPage("Code-Pega-List", "recordInfoList");
            recordInfoListPage.putString("pyMaxRecords", "0");
            if (byTenant)
            {
                ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoForName(aTenantName);
                // A tenant missing from the cache is filtered by its raw name instead of its hash.
                recordInfoListPage.putString("filterTenant", tenantInfo == null ? aTenantName : tenantInfo.getTenantHash());
            }
            try
            {
                // If the grouped query throws, the catch below retries with a plain count, and a
                // second failure reaches the outer DatabaseException handler.
                db.executeRDB(rdbQuery, recordInfoListPage);
            } 
            catch(DatabaseException dbe)
            {
                // Without the group by, this query returns a single row that carries recordCount
                // but no className.
                rdbQuery = StringUtils.concat(0, "select count(*) as \"recordCount\" from {Table: ", aTable, "}",
                    byTenant ? " where pzTenantId = {recordInfoList.filterTenant}" : "");
                db.executeRDB(rdbQuery, recordInfoListPage);
                ClipboardProperty results = recordInfoListPage.getProperty("pxResults");
                // only grab the "assumed" first element
                ClipboardPage page = results.getPageValue(1);
                // known result
                page.putString("className", "[not applicable]");
            }
            // After the fallback, the single row is reported with Name "[not applicable]", so 42
            // rows give one Class element with Count 42 and a Total of 42.
            ClipboardProperty resultList = recordInfoListPage.getProperty("pxResults");
            Iterator li = resultList.iterator();
            appendElementStart(sb, RECORD_COUNTS);
            int total = 0;
            while(li.hasNext()) 
            {
                ClipboardProperty resultInfo = (ClipboardProperty)li.next();
                ClipboardPage onePage = resultInfo.getPageValue();
                String className = onePage.getString("className");
                String recordCount  = onePage.getString("recordCount");
                // A recordCount that is not numeric throws NumberFormatException, which the
                // generic Exception handler turns into an error element.
                total += Integer.parseInt(recordCount);

                appendElementWithAtts(sb, CLASS);
                appendAttribute(sb, TABLE, aTable);
                appendAttribute(sb, "Name", className);
                appendAttribute(sb, COUNT, recordCount);
                appendElementWithAttsEnd(sb);
            }
            appendElementEnd(sb, RECORD_COUNTS);
            // Total comes after the RecordCounts element and is the sum of every Count attribute.
            appendSimpleElement(sb, TOTAL, total);
        } 
        catch(DatabaseException e)
        {
            // Catches database failures from the table check, the fallback query and the list; the
            // early return skips finish.
            String msg =  (new StringBuffer()).append("DatabaseException occured. Problem obtaining results from database: ").append(e.getMessage()).toString();
            processException(sb, msg, TABLE_INFO);
            return StringBufferFactory.exchangeForString(sb);
        } 
        catch(Exception e)
        {
            // Catches any other exception, such as a failed parse or a missing result page, and
            // reports its message under TableInfo.
            String msg =  (new StringBuffer()).append("Exception : problem getting database table record counts: ").append(e.getMessage()).toString();
            processException(sb, msg, TABLE_INFO);
            return StringBufferFactory.exchangeForString(sb);
        }
        finish(sb, TABLE_INFO);
        return StringBufferFactory.exchangeForString(sb);
    }

    // Returns true if aTable is the name of a table defined by a Data-Admin-DB-Table instance.
    private static boolean isDefinedTableName(Database db, String aTable) throws DatabaseException
    {
        // A null table name is never defined, so ListRecordCount reports "Table not defined:
        // null".
        if(aTable == null)
            return false;
        ClipboardPage outputPage = ClipboardPageFactory.acquire();
        outputPage.putString("pxObjClass", "Code-Pega-List");
        outputPage.putString("pyObjClass", "Data-Admin-DB-Table");
        outputPage.putString("pyMaxRecords", "0");
        db.list(outputPage, false);
        Iterator iter = outputPage.getProperty("pxResults").iterator();
        while(iter.hasNext())
        {
            ClipboardPage table = ((ClipboardProperty)iter.next()).getPageValue();
            // The match ignores case, so "PR_DATA" is accepted for a table defined as "pr_data";
            // the first match ends the scan.
            if(aTable.equalsIgnoreCase(table.getString("pyTableName")))
                return true;
        }
        return false;
    }

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, an Error, so a
     * missing class makes static initialisation fail instead of leaving the field null.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
