/*
 * Builds an XML report of the pulse entries that other cluster nodes wrote to the updates-cache
 * table during the last hour, optionally narrowed to one tenant. The no-argument PulseActivity
 * passes null to the one-argument form, which picks an SQL dialect from the database product name
 * and runs the query into a list page on the current thread. It then walks the result pages and
 * writes one Activity element per row inside an ActivityInfo element. Any failure is turned into
 * an error document by processException, and the pooled buffer is handed back as a string on every
 * path.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Date;
import java.util.Iterator;

/**
 * PulseStatusAPI Class.
 * This MBean allows application administrators to access status information
 * from rule execution with respects to the Pulse mechanism.
 *
 */
public class PulseStatusAPI extends ManagementAPIHelper
{

    public static final String COPYRIGHT = "Copyright (c) 2005 Northwind Software Ltd.";
    /**
     * Version information.
     */
    public static final String VERSION = ModuleVersion.register("$Id: PulseStatusAPI.java,v 1.6 2006/04/26 21:10:09 asmith Exp $");
    /**
     * The class object is resolved through classForName and cached in pulseStatusAPIClass, so
     * later lookups reuse it.
     */
    private static final LogHelper oLog = new LogHelper(PulseStatusAPI.pulseStatusAPIClass == null ? (PulseStatusAPI.pulseStatusAPIClass = classForName("com.lanritec.belvarex.management.internal.PulseStatusAPI")) :  PulseStatusAPI.pulseStatusAPIClass); 
    
    /**
     * Matched exactly against the product name from getDBInfo; every other product takes the
     * generic branch with millisecond timestamps.
     */
    private static final String ORACLE_DATABASE = "Oracle";

    // element level tags
    private static final String PULSEACTIVITY = "PulseActivity";
    private static final String ACTIVITYINFO = "ActivityInfo";
    private static final String ACTIVITY = "Activity";

    // time ranges.
    private static final String FROM = "From";
    private static final String TO = "To";

    //activity info
    private static final String NODE = "Node";
    private static final String CACHETYPE = "CacheType";
    private static final String CREATEDATETIME = "CreateDateTime";
    private static final String OBJCLASS = "ObjClass";
    private static final String KEYSTRING = "KeyString";
    private static final String PARAMS = "Params";


    /**
     * Fetched once when the class loads; its name is used to leave this node's own pulse entries
     * out of the query.
     */
    private static final PRNodeImpl oNode = (PRNodeImpl)PRNodeImpl.getInstance();
    
    
    /**
     * This method returns the pulse entries of the last hour that were
     * written by other cluster nodes.
     *
     * @return an XML representation of all the pulse activity						  
     */
    public static String PulseActivity(){
        // A null tenant means no tenant filter, so entries of every tenant are listed.
        return PulseActivity(null);
    }

    /**
     * The pulse entries of the last hour written by other cluster nodes for one tenant (all
     * entries when no tenant is named).
     *
     * @return an XML representation of the tenant's pulse activity
     */
    public static String PulseActivity(String aTenantName){

        
        // The buffer comes from a pool with an initial capacity of 3000 and goes back to it at the
        // final exchangeForString call.
        StringBuffer sb = StringBufferFactory.acquire(3000);

        initialize(sb, PULSEACTIVITY);       

        try {

            // The cast requires the current thread container to hold a PRThreadImpl; if it does
            // not, the ClassCastException lands in the generic catch and is reported as XML.
            PRThreadImpl theThread = (PRThreadImpl)ThreadContainer.get();
            Database db = theThread.getDatabase();

            //create a page to copy the result list into.
            ClipboardPage pulseActivityListPage = theThread.createPage("Code-Pega-List","pulseActivityList");

            // don't bother with page limits.
            pulseActivityListPage.putString("pyMaxRecords", "0");
            DatabaseInformation dbInfo = db.getDBInfo("BelvaRex");
            String rdbQuery = null;
            String timeStamp1 = null;
            String timeStamp2 = null;
            if (ORACLE_DATABASE.equals(dbInfo.getProductName())){
                // The window is one hour, 1*60*60*1000 = 3,600,000 ms; at 14:30:00 it spans
                // 13:30:00 to 14:30:00.
                long currentTimeMillis = System.currentTimeMillis();
                // Oracle timestamps are formatted without milliseconds.
                timeStamp1 = PRDateFormat.format(null,null,"yyyy-MM-dd HH:mm:ss",new Date(currentTimeMillis-1*60*60*1000));
                timeStamp2 = PRDateFormat.format(null,null,"yyyy-MM-dd HH:mm:ss",new Date(currentTimeMillis));
                
                StringBuffer testRDBSB = new StringBuffer
                    ("select pzClearCacheType as \"pzClearCacheType\", pzCreateDateTime as \"pzCreateDateTime\", pzKeyString as \"pzKeyString\", pzNodeName as \"pzNodeName\", pzObjClass as \"pzObjClass\", pzParameters as \"pzParameters\", pzSystemName as \"pzSystemName\" from {Table: pr_sys_updatescache} where ((pzNodeName <> '");
                // Rows with a NULL node name are kept explicitly, because the <> comparison alone
                // would drop them.
                testRDBSB.append(oNode.getName()).append("') or (pzNodeName is NULL)) and ");

                // to_date uses a mask that matches the second-precision strings, and BETWEEN
                // includes both ends of the window.
                testRDBSB.append("(pzCreateDateTime between to_date('").append(timeStamp1).append("', 'YYYY-MM-DD HH24:MI:SS') and to_date('");
                testRDBSB.append(timeStamp2).append("', 'YYYY-MM-DD HH24:MI:SS'))");

                rdbQuery = testRDBSB.toString();
            }
            else {
                // covers the last hour of activity.
                long currentTimeMillis = System.currentTimeMillis();
                // Here the bounds keep milliseconds and are compared as plain string literals,
                // with no conversion function.
                timeStamp1 = PRDateFormat.format(null,null,"yyyy-MM-dd HH:mm:ss.SSS",new Date(currentTimeMillis-1*60*60*1000));
                timeStamp2 = PRDateFormat.format(null,null,"yyyy-MM-dd HH:mm:ss.SSS",new Date(currentTimeMillis));

                StringBuffer testRDBSB = new StringBuffer
                    ("select pzClearCacheType as \"pzClearCacheType\", pzCreateDateTime as \"pzCreateDateTime\", pzKeyString as \"pzKeyString\", pzNodeName as \"pzNodeName\", pzObjClass as \"pzObjClass\", pzParameters as \"pzParameters\", pzSystemName as \"pzSystemName\" from {Table: pr_sys_updatescache} where ((pzNodeName <> '");
                testRDBSB.append(oNode.getName()).append("') or (pzNodeName is NULL)) and ");

                testRDBSB.append("(pzCreateDateTime between '").append(timeStamp1).append("' and '");
                testRDBSB.append(timeStamp2).append("')");

                rdbQuery = testRDBSB.toString();
            }

            // From and To carry the same strings used in the query, so the report shows the exact
            // window that was searched.
            appendElementWithAtts(sb, ACTIVITYINFO);
            appendAttribute(sb, FROM, timeStamp1);
            appendAttribute(sb, TO, timeStamp2);
            appendElementGTNL(sb);
            
            // The entries of a tenant carry its tenant hash ("shared" for none).
            if (aTenantName != null && aTenantName.length() > 0) {
                // The tenant name is mapped to its hash through the session's tenant cache; an
                // unknown name is used unchanged. The value goes through the page property
                // placeholder instead of being pasted into the SQL, and it is ANDed after the
                // closing parenthesis of the time condition.
                ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoForName(aTenantName);
                pulseActivityListPage.putString("filterTenant", tenantInfo == null ? aTenantName : tenantInfo.getTenantHash());
                rdbQuery = rdbQuery + " and pzTenantId = {pulseActivityList.filterTenant}";
            }

            //execute the SQL statement on the pr_sys_updatescache table
            db.executeRDB(rdbQuery, pulseActivityListPage);

            // pxResults holds one embedded page per returned row, in the order the database gave
            // them.
            ClipboardProperty resultList = pulseActivityListPage.getProperty("pxResults");
            Iterator li = resultList.iterator();
            while(li.hasNext()) {
    
                ClipboardProperty oneResultProperty = (ClipboardProperty)li.next();

                ClipboardPage onePage = oneResultProperty.getPageValue();

                appendElementWithAtts(sb, ACTIVITY);
                appendAttribute(sb, NODE, onePage.getString("pzNodeName"));
                appendAttribute(sb, CACHETYPE, onePage.getString("pzClearCacheType"));
                // The stored date string is parsed and then reformatted with the helper's
                // formatDate, so the output format is the helper's and not the database's.
                appendAttribute(sb, CREATEDATETIME, formatDate(PRDateTimeUtils.getInstance().parseDateTimeString(onePage.getString("pzCreateDateTime"))));
                appendAttribute(sb, OBJCLASS, onePage.getString("pzObjClass"));

                //I have to encode the following items
                String ks = onePage.getString("pzKeyString");
                // Only non-empty key strings are XML-encoded; an empty one is written as it is.
                if (ks.length() > 0)
                    ks = XMLUtils.encodeString(ks);
                appendAttribute(sb, KEYSTRING, ks);

                String eparams = onePage.getString("pzParameters");
                if (eparams.length() > 0)
                    eparams = XMLUtils.encodeString(eparams);
                appendAttribute(sb, PARAMS, eparams);

                appendElementWithAttsEnd(sb);
            }
            appendElementEnd(sb, ACTIVITYINFO);
            finish(sb, PULSEACTIVITY);
            
        } catch (DatabaseException dbe){
            // Database failures get their own message prefix. Both catch blocks report under the
            // PulseActivity root, so the caller always receives a single document.
            String msg = new StringBuffer().append("DatabaseException occured. Problem obtaining results from database: ").append(dbe.getMessage()).toString();
            processException(sb, msg, PULSEACTIVITY);
        } catch (Exception e){
            String msg = new StringBuffer().append("Exception getting pulse activity: ").append(e.getMessage()).toString();
            processException(sb, msg, PULSEACTIVITY);
        }
        
        return (StringBufferFactory.exchangeForString(sb));

    }

	/**
	 * The checked ClassNotFoundException is rethrown as NoClassDefFoundError, which lets this be
	 * called from the static field initializer.
	 */
	static Class classForName(String className) {
		try	{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class pulseStatusAPIClass;
}
