/*
 * Produces XML status reports about the databases known to the connection manager. DatabaseStatus
 * gives general driver and connection information and splits the known databases into active and
 * inactive lists; DatabaseDetails gives driver metadata and the managed connections of one
 * database; DatabaseConnectionDetails gives the action history of one connection. Each report
 * starts with initialize on its root element, adds elements through the ManagementAPIHelper append
 * methods and ends with finish, or with processException when a failure is caught.
 * generateConfigurationString supplies the definition text shown for each database in
 * DatabaseStatus.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.data.external.access.ConnectionInformation;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.monitor.internal.database.Action;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** 
 * Management information for database access 
 */
public class DatabaseManagementAPI extends ManagementAPIHelper
{
    public final static String COPYRIGHT = "Copyright (c) 2005 Example Corp.";

    public final static String VERSION   = ModuleVersion.register("$Id: DatabaseManagementAPI.java,v 1.11 2006/05/31 14:01:06 dev1 Exp $");

    final private static LogHelper oLog = new LogHelper(DatabaseManagementAPI.class);
    
    /**
     * Root element names of the three reports, plus the Name element that DatabaseDetails and
     * DatabaseConnectionDetails write first.
     */
    final private static String TOPELEMENT = "DatabaseStatus";
    final private static String DATABASEDETAILS = "DatabaseDetails";
    final private static String DATABASENAME = "Name";
    
    /**
     * Children of DriverInformation in DatabaseDetails; each is written only when its metadata
     * value is non-null.
     */
    final private static String DRIVERINFORMATION = "DriverInformation";
    final private static String DATABASEPRODUCTNAME = "DatabaseProductName";
    final private static String DATABASEPRODUCTVERSION = "DatabaseProductVersion";
    final private static String DRIVERNAME = "DriverName";
    final private static String DRIVERVERSION = "DriverVersion";
    
    /**
     * Children of each Connection element in DatabaseDetails; CONNECTIONID and CONNECTORACCESS are
     * also written at the top of DatabaseConnectionDetails.
     */
    final private static String CONNECTIONID = "ID";
    final private static String CREATIONDATE = "CreationDate";
    final private static String ASSIGNEDTO = "AssignedToRequestor";
    final private static String LASTREQUESTOR = "LastRequestor";
    final private static String LASTUSEDDATE = "LastUsedDate";
    final private static String CONNECTORACCESS = "ConnectorAccess";
    final private static String LOGINNAME = "LoginName";

    final private static String MANAGEDCONNECTIONS = "ManagedConnections";
    final private static String CONNECTION = "Connection";
    
    
    /**
     * Elements of the per-action history written by DatabaseConnectionDetails.
     */
    final private static String DATABASECONNECTIONDETAILS = "DatabaseConnectionDetails";
    final private static String DETAILS = "Details";
    final private static String DETAIL = "Detail";
    final private static String OPERATION = "Operation";
    final private static String SQL="SQL";
    final private static String SQLINSERTS="SQLInserts";
    final private static String EXCEPTION="Exception";
    private final static String REQUESTOR="Requestor";
    

	public static String DatabaseStatus()
	{
         StringBuffer sb = StringBufferFactory.acquire(3000);
         try
         {

            // Initialize the XML document.
			initialize(sb, TOPELEMENT);
            appendElementStart(sb, "GeneralInformation");

             // Print all the drivers loaded within this VM
             appendElementStart(sb, "DatabaseDriversLoaded");

             // DriverManager returns the JDBC drivers registered in this VM that this caller can
             // access; each is written by its class name.
             Enumeration enumDrivers = DriverManager.getDrivers();
             while (enumDrivers.hasMoreElements())
             {
                 Object oDriverHandle = enumDrivers.nextElement();
                 appendSimpleElement(sb, "Name", oDriverHandle.getClass().getName());
             }
             appendElementEnd(sb, "DatabaseDriversLoaded");

             // Print all the drivers RULES has loaded / cached
             appendElementStart(sb, "DriversFromBelvaRex");
             ConnectionManager cmHandle = com.lanritec.belvarex.common.PREngineProvider.getData().getConnectionManager();
             // Each entry of the connection manager's driver collection is cast to String; a
             // non-String entry would throw ClassCastException and end in the error report.
             Object [ ] oDrivers = cmHandle.getDBDrivers().toArray();
             for(int i=0; i<oDrivers.length;i++)
             {
                 appendSimpleElement(sb, "Name", (String) oDrivers[i]);
             }
             appendElementEnd(sb, "DriversFromBelvaRex");


            //Gather the total managed connections
            appendSimpleElement(sb, "TotalManagedConnections", Integer.toString(cmHandle.getManagedConnectionCount()));

             //Indicate whether failover is enabled or disabled.
            appendSimpleElement(sb, "FailoverSupport", cmHandle.isFailoverSupportEnabled()?"enabled":"disabled");

            appendElementEnd(sb, "GeneralInformation");

            // Loop through each of the databases RULES knows about ..
            ArrayList alNames = cmHandle.getDatabaseNames();
            // Databases are sorted into two lists of maps first, so all active ones are written
            // before all inactive ones whatever order getDatabaseNames returns.
            ArrayList alInUse = new ArrayList();
            ArrayList alNotInUse = new ArrayList();
            for (int i= 0; i<alNames.size(); i++)
			{
                // The map is keyed by short names ("name", "defn", "cc", "failed",
                // "failovercause"); the two output loops below must read back exactly these keys.
                HashMap hm = new HashMap();
			    // Get the database name for this database
                String sDBName = (String) alNames.get(i);
                hm.put("name", sDBName);

			    // Get the definition of this database
			    DatabaseConfiguration dcInfo = null;
			    dcInfo = cmHandle.getDBConfig( sDBName);
			    String defn = generateConfigurationString(dcInfo);
                // A null definition (no configuration found) is stored as "" so the Definition
                // element always gets a string.
                hm.put("defn", (defn == null)?"":defn);

                //
                // A database that has failed or has managed connections is listed as active.
                //
                int nConnectionCount = cmHandle.getManagedConnectionCountForDB(sDBName);
                // Example: a database with 2 managed connections and no failover cause goes to
                // alInUse with cc 2, failed false and failovercause ""; one with 0 connections and
                // no cause goes to alNotInUse and is written with name and definition only.
                hm.put("cc",IntegerPool.get(nConnectionCount));
                boolean bHasFailed = (cmHandle.getFailoverCause(sDBName) != null);
                if(bHasFailed || nConnectionCount != 0)
                {
                    // "failed" and "failovercause" are stored only for active databases, because
                    // only the active loop reads them.
                    hm.put("failed", new Boolean(bHasFailed));
                    // The cause is fetched again for its message; String.valueOf turns a null
                    // message into the text "null".
                    hm.put("failovercause", bHasFailed ? String.valueOf(cmHandle.getFailoverCause(sDBName).getMessage()) : "");
                    alInUse.add(hm);
                }
                else
                {
                    alNotInUse.add(hm);
                }
			}

            appendElementStart(sb, "ActiveDatabases");
            for (int i=0; i<alInUse.size(); i++)
            {
                HashMap hm = (HashMap) alInUse.get(i);
                appendElementStart(sb, "ActiveDatabase");
              appendSimpleElement(sb, "DatabaseName", (String) hm.get("name"));
                appendSimpleElement(sb, "ConnectionCount", ((Integer)hm.get("cc")).toString());
                appendSimpleElement(sb, "Definition", (String) hm.get("defn"));
                appendSimpleElement(sb, "Failed",((Boolean)hm.get("failed")).toString());
                appendSimpleElement(sb, "FailoverCause",(String) hm.get("failovercause"));
                appendElementEnd(sb, "ActiveDatabase");
            }
            appendElementEnd(sb, "ActiveDatabases");

            appendElementStart(sb, "InActiveDatabases");
            for (int i=0; i<alNotInUse.size(); i++)
            {
                HashMap hm = (HashMap) alNotInUse.get(i);
                appendElementStart(sb, "InActiveDatabase");
                appendSimpleElement(sb, "DatabaseName", (String) hm.get("name"));
                appendSimpleElement(sb, "Definition", (String) hm.get("defn"));
                appendElementEnd(sb, "InActiveDatabase");
            }
            appendElementEnd(sb, "InActiveDatabases");

            finish(sb, TOPELEMENT);
        }
         catch (Exception e)
         {
             // finish sits inside the try, so after any exception, including a cast failure, the
             // error is logged with its stack and processException ends the report instead.
             String msg = "Exception getting database information: "+e.toString();
             oLog.error(msg, e);
             processException(sb, msg, TOPELEMENT);
         }
		return StringBufferFactory.exchangeForString(sb);
	}

    public static String DatabaseDetails(String aDBName)
    {
        StringBuffer sb = StringBufferFactory.acquire(3000);
        initialize(sb, DATABASEDETAILS);
        // The name is written before any check, so a null name, a missing connection manager or a
        // failed database gives a report holding only that name.
        appendSimpleElement(sb, DATABASENAME, aDBName);

        ConnectionManager connectionManager = DatabaseImpl.getConnectionManager();
        DatabaseInformation dbii = null;
        Iterator it = null;
        if(connectionManager != null && aDBName != null)
        {
            //
            // Driver information and connections are only read for a database that has not failed
            //
            // The connection manager keeps the cause of a failed database; reading it cannot fail.
            boolean bFailed = (connectionManager.getFailoverCause(aDBName) != null);

            // Metadata is read before the connection list; if reading it throws, an error report
            // is returned at once and the connections are not read.
            if(!bFailed)
            {
                try
                {
                    dbii = connectionManager.getDBMetaInfo(aDBName);
                }
                catch(DatabaseException ex)
                {
                    processException(
                        sb,
                        "Failed to get database information: "+ex.getMessage(),
                        DATABASEDETAILS);
                    return sb.toString();
                }
                it = connectionManager.getManagedConnectionsForDB(aDBName).iterator();
            }
        }

        // dbii stays null unless metadata was read, so DriverInformation appears only for a
        // database that has not failed.
        if(dbii != null)
        {
            appendElementStart(sb, DRIVERINFORMATION);

            if(dbii.getProductName() != null)
            {
                appendSimpleElement(sb, DATABASEPRODUCTNAME, dbii.getProductName());
            }
            if(dbii.getProductVersion() != null)
            {
                appendSimpleElement(sb, DATABASEPRODUCTVERSION, dbii.getProductVersion());
            }
            if(dbii.getDriverName() != null)
            {
                appendSimpleElement(sb, DRIVERNAME, dbii.getDriverName());
            }
            if(dbii.getDriverVersion() != null)
            {
                appendSimpleElement(sb, DRIVERVERSION, dbii.getDriverVersion());
            }

            appendElementEnd(sb, DRIVERINFORMATION);
        }

        if(it != null)
        {
            appendElementStart(sb, MANAGEDCONNECTIONS);
            while(it.hasNext())
            {
                ConnectionInformation connectionInfo = (ConnectionInformation) it.next();
                // Null entries from getManagedConnectionsForDB are skipped.
                if(connectionInfo != null)
                {
                    appendElementStart(sb, CONNECTION);
                    appendSimpleElement(sb, CONNECTIONID, connectionInfo.getID().toString());
                    // Creation and last-use times are read as epoch milliseconds and formatted by
                    // the helper's formatDate.
                    appendSimpleElement(sb, CREATIONDATE, formatDate(new Date(connectionInfo.getCreateDate())));
                    // AssignedToRequestor holds the requestor ID when the connection is assigned
                    // to a thread, "unknown" when assigned with no ID recorded, and "none" when
                    // not assigned.
                    if(connectionInfo.assignedToThread())
                    {
                        String req = connectionInfo.getRequestorID();
                        if(req == null)
                        {
                            appendSimpleElement(sb, ASSIGNEDTO, "unknown");
                        }
                        else
                        {
                            appendSimpleElement(sb, ASSIGNEDTO, req);
                        }
                    }
                    else
                    {
                        appendSimpleElement(sb, ASSIGNEDTO, "none");
                    }
                    appendSimpleElement(sb, LASTREQUESTOR, connectionInfo.getLastRequestorID());
                    appendSimpleElement(sb, LASTUSEDDATE, formatDate(new Date(connectionInfo.getLastUseDate())));
                    appendSimpleElement(sb, LOGINNAME, connectionInfo.getUserName());

                    appendSimpleElement(sb, CONNECTORACCESS, Integer.toString(connectionInfo.getConnectionAccessCount()));
                    appendElementEnd(sb, CONNECTION);
                }
            }

            appendElementEnd(sb, MANAGEDCONNECTIONS);
        }
       finish(sb, DATABASEDETAILS);
       return StringBufferFactory.exchangeForString(sb);
   }
    
    public static String DatabaseConnectionDetails(String aDBName, String aConnID)
    {
        StringBuffer sb = StringBufferFactory.acquire(3000);
        initialize(sb, DATABASECONNECTIONDETAILS);
        appendSimpleElement(sb, DATABASENAME, aDBName);
        appendSimpleElement(sb, CONNECTIONID, aConnID);

        //Find the associated connection 
        ConnectionInformation connectionInfo = 
          DatabaseImpl.getConnectionManager().findConnection(aDBName,aConnID);

        // The connection is looked up by database name and connection ID, and its access count is
        // written before the history.
        appendSimpleElement(sb, CONNECTORACCESS, Integer.toString(connectionInfo.getConnectionAccessCount()));

        // Each Action in the connection's history becomes one Detail element.
        Iterator it = connectionInfo.getHistory().iterator();
        if( it != null )
        {
            appendElementStart(sb, DETAILS);
            while( it.hasNext() )
            {
              appendElementStart(sb, DETAIL);
              Action action = (Action) it.next();
              // Assign-to-thread actions are recognised by identity with the operation object from
              // the monitor's operation finder, and only their note is written, as Requestor;
              // every other action gets Operation, SQL and SQLInserts elements.
              if (action.getOperation() == com.lanritec.belvarex.common.PREngineProvider.getMon().opFinder().getAssignToThread())
              {
                 String note = action.getNote();
                 appendSimpleElement(sb, REQUESTOR, note);
              }
              else
              {
                 appendSimpleElement(sb, OPERATION, action.getOperation().toString());
                 // A null SQL is written as ""; SQL text and insert values pass through XMLUtils
                 // encoding before being appended.
                 String sqlString = (action.getSQL() == null)?"":action.getSQL();
                 appendSimpleElement(sb, SQL,XMLUtils.encodeString(sqlString));
                 List insertList = action.getInserts();
                 if ((insertList != null)&&(insertList.size()!=0))
                 {
                   Iterator insertIter = insertList.iterator();
                   // Inserts are joined with a space after each one, so ["a", "b"] gives "a b ";
                   // an Exception element is written only when there is at least one insert.
                   StringBuffer inserts = new StringBuffer(500);
                   while(insertIter.hasNext())
                   {
                     inserts.append((String)insertIter.next());
                     inserts.append(" ");
                   }
                   appendSimpleElement(sb, SQLINSERTS, XMLUtils.encode(inserts));

                   if(action.getException() == null) //use SQL exception
                   {
                      // The no-argument SQLException carries a null message, so this element gets
                      // whatever appendSimpleElement writes for null.
                      appendSimpleElement(sb, EXCEPTION, (new SQLException()).getMessage());
                   }
                   else
                   {
                      appendSimpleElement(sb, EXCEPTION, action.getException().getMessage());
                   }
                 }
                 else
                 {
                     // An empty or missing insert list writes an empty SQLInserts element and no
                     // Exception element.
                     appendSimpleElement(sb, SQLINSERTS, "");
                 }
              }
              appendElementEnd(sb, DETAIL);
            }
            appendElementEnd(sb, DETAILS);
        } 
        
        finish(sb, DATABASECONNECTIONDETAILS);

        return StringBufferFactory.exchangeForString(sb);
    }
	/**
	 * <p><code>generateConfigurationString</code> creates a string representing the database
	 * configuration: its URL or its JNDI name.
	 * </p>
	 * @param aConfig the configuration, may be null
	 */
	private static String generateConfigurationString(DatabaseConfiguration aConfig)
	{
		String result;

		// A null configuration returns null, which DatabaseStatus stores as "".
		if (aConfig == null)
			return null;

		// A URL-based configuration is shown by its URL; any other connection mechanism is shown
		// by its JNDI name.
		if (aConfig.getConnectionMechanism() ==DatabaseConfiguration.ConnectionMechanism.oURL)
		{
			result = aConfig.getURL();
		}
		else
		{
			result = aConfig.getJNDIName();
		}

		return result;
	}
}
