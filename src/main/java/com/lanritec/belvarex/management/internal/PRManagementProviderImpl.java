/*
 * Supplies the management subsystem: it builds per-thread and per-requestor state objects and
 * gives access to notification, health, management and operations services. It also writes status
 * snapshots to the System-Status-Details class. getStatusClipboard leads to
 * insertRowsToSysManagementDB, which reads one status map from SystemStatusAPI and demotes this
 * node's 'current' rows to 'interval'. It then fills a new page, including alert counts from
 * publishAlerts, marks that page 'current' and saves it. insertDummyRows repeats those steps with
 * backdated timestamps and no alert counts. State shared across calls is the static health monitor
 * and the alert map read through LogHelper.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.management.api.PegaManagementAPI;
import com.lanritec.belvarex.management.external.PRManagementProvider;
import com.lanritec.belvarex.management.external.events.IJVMNotificationManager;
import com.lanritec.belvarex.management.external.open.SystemHealthMonitor;
import com.lanritec.belvarex.management.internal.events.JVMNotificationManager;
import com.lanritec.belvarex.management.internal.open.SystemHealthAPI;
import com.lanritec.belvarex.management.internal.open.SystemStatusAPI;
import com.lanritec.belvarex.management.internal.system.operations.SystemOperationsProviderImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.PegaManagement;
import com.lanritec.belvarex.priv.management.api.SystemOperationsProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PRManagementProviderImpl extends SubsystemProviderImpl implements PRManagementProvider
{
  // Represents the version of this class in source control.
  private static final String VERSION = ModuleVersion.register("$Id: PRManagementProviderImpl.java 207693 2016-08-11 23:17:59Z devuser2 $");

  /**
   * Created on the first getSystemHealthMonitor call and returned on every later call.
   */
  private static SystemHealthMonitor oSystemHealthMonitor;
  private static final LogHelper oLog = new LogHelper(PRManagementProviderImpl.class);
 
  // Alert codes whose counts are published on the status page
  private static final String[] alertsToTrack = {"PEGA0001", "PEGA0005", "PEGA0010", "PEGA0011", "PEGA0020", "PEGA0019"};

  /**
   * Does nothing; objects here are built on demand or come from singletons.
   */
  @Override
  public void initialize()
  {
  } // initialize


  @Override
  public final PRThreadState ctorPRThreadState(IPRThread aThread)
  {
    // Each call builds a new state object wrapping the given thread.
    return new PRManagementThreadStateImpl(aThread);
  }


  @Override
  @SuppressWarnings("unchecked")
  public final PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
  {
    // The passivated context map is passed straight through to the new requestor state.
    return new PRManagementRequestorStateImpl(aRequestor, aPassivatedContext);
  }


  @Override
  @SuppressWarnings("unchecked")
  public final PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
  {
    return null;
  }
  
  @Override
  public IJVMNotificationManager getJVMNotificationManager()
  {
    return JVMNotificationManager.getInstance();
  }


  @Override
  public SystemHealthMonitor getSystemHealthMonitor()
  {
    if (oSystemHealthMonitor == null)
    {
      // Built only when the static field is still null; later calls return the same object.
      oSystemHealthMonitor = new SystemHealthAPI();
    }

    return oSystemHealthMonitor;
  }

  
  @Override
  public ClipboardPage getStatusClipboard(PRThread aThread)
  {
     // Each call inserts a new status row as well as returning the page, so this is not a
     // read-only query.
     return insertRowsToSysManagementDB(aThread);
   } // getStatusClipboard

  
  public static ClipboardPage publishAlerts(ClipboardPage listPage)
  {
    // Takes the map reference before replaceAlertMap is called, so the loop reads the map as it
    // was on entry rather than any replacement.
    ConcurrentHashMap<String, AtomicInteger> ministerList = LogHelper.getAlertMap();
    LogHelper.replaceAlertMap();

    for (String s : PRManagementProviderImpl.alertsToTrack)
    {
      int thisAlert = 0;

      // A code that was never raised has no entry and is published as 0 rather than left unset.
      if (ministerList.get(s) != null)
      {
        thisAlert = ministerList.get(s).intValue();
      }
      
      // Keep only the four digits of the alert number
      s = "pxPega" + s.substring(4,8);
      
      // By now s is the property name. substring(4,8) keeps characters 4 through 7, so PEGA0019
      // becomes pxPega0019. Every tracked code therefore needs at least eight characters, or
      // substring throws StringIndexOutOfBoundsException.
      ClipboardProperty cp = listPage.getProperty(s);      
      cp.setValue(thisAlert);
      
    }
    return listPage;
  } // publishAlerts

  public static ClipboardPage insertRowsToSysManagementDB(PRThread aThread)
  {
    // Every key read below must be present with the exact boxed type shown. A missing key fails
    // with NullPointerException on unboxing, or on getTime for the dates. A different type throws
    // ClassCastException. Either failure happens before anything is written.
    Map m = com.lanritec.belvarex.management.internal.open.SystemStatusAPI.getTotalStatus();
  
    long memoryFree = ((Long) m.get("memoryFree")).longValue();
    long memoryTotal = ((Long) m.get("memoryTotal")).longValue();
    int requestorCount = ((Integer) m.get("requestorCount")).intValue();
    int agentCount = ((Integer) m.get("agentCount")).intValue();
    int databaseConnectionCount = ((Integer) m.get("databaseConnectionCount")).intValue();
    String systemName = (String) m.get("systemName");
    String node = (String) m.get("node");
    String nodeID = (String) m.get("nodeID");
    String nodeDescription = (String) m.get("nodeDescription");
    // The three Date values are turned into java.sql.Timestamp so they can be stored as timestamp
    // columns.
    Timestamp lastPulse = new Timestamp(((Date) m.get("lastPulse")).getTime()) ;
    Timestamp systemStart = new Timestamp (((Date) m.get("systemStart")).getTime());
    Timestamp snapshotTime = new Timestamp (((Date) m.get("snapshotTime")).getTime());
    long memoryMax = ((Long) m.get("memoryMax")).longValue();
    long memoryUsed =  ((Long) m.get("memoryUsed")).longValue();
    int memoryUsedPercent = ((Integer) m.get("memoryUsedPercent")).intValue();
    long cacheSize =  ((Long) m.get("cacheSize")).longValue();
    int cacheSizePercent = ((Integer) m.get("cacheSizePercent")).intValue();
    double avgHttpRespTime = ((Double) m.get("avgHttpRespTime")).doubleValue();
    double processCPUTime =  ((Double) m.get("processCPUTime")).doubleValue();
    int processCPUUsage = ((Integer) m.get("processCPUUsage")).intValue();
    boolean cacheEnabled = ((Boolean) m.get("cacheEnabled")).booleanValue();
    String connectionString = (String) m.get("connectionString");
    int garbageCollectionCount = ((Integer) m.get("garbageCollectionCount")).intValue();
    String nodeRunState = (String) m.get("nodeRunState");
    int listenerCount = ((Integer) m.get("listenerCount")).intValue();
    int activeThreadCount = ((Integer) m.get("activeThreadCount")).intValue();

    
    // One timestamp serves as both pxUpdateDateTime and pxCreateDateTime on the new row.
    Calendar cal = Calendar.getInstance();
    Timestamp updateDatetime = new Timestamp(cal.getTimeInMillis());
    
    // The page is named pyBindVariables and holds the node id, node name and system name that fill
    // the {pyBindVariables.…} placeholders in the UPDATE below.
    ClipboardPage storeValues = aThread.createPage("System-Status-Details", "pyBindVariables");
    ClipboardPage updatePage = aThread.createPage("Code-Pega-List", "");
    updatePage.putString("pyObjClass","System-Status-Details");

    storeValues.putString("pyBindVariables.pySysNodeId", nodeID);
    storeValues.putString("pyBindVariables.pyNodeName", node);
    storeValues.putString("pyBindVariables.pySystemName", systemName);
    
    // Demotes this node's previous 'current' rows to 'interval' before the new row is saved.
    // Running it after the save would demote the new row as well.
    String updateType = "UPDATE {Class:System-Status-Details} SET pxType='interval' WHERE pxType = 'current' AND pySysNodeId = {pyBindVariables.pySysNodeId} AND pyNodeName = {pyBindVariables.pyNodeName} AND pySystemName = {pyBindVariables.pySystemName}";
    
    try
    {
      aThread.getDatabase().executeRDB(updateType, updatePage);
      // The page is removed only after the UPDATE succeeds. On DatabaseException a console message
      // is printed and the method still goes on to insert the new row.
      storeValues.removeFromClipboard();
    }
    catch (DatabaseException e)
    {

      System.out.println("updating failed");
    }
    
    // A second page of the same class and name, which becomes the row that is saved.
    ClipboardPage listPage = aThread.createPage("System-Status-Details", "pyBindVariables");

    // Alert counts are filled in first, and this calls replaceAlertMap once per snapshot.
    listPage =PRManagementProviderImpl.publishAlerts(listPage);
    
    try
    {
      ClipboardProperty cp = listPage.getProperty("pxMemoryTotal");  
      cp.setValue(memoryTotal);
      
      cp = listPage.getProperty("pxMemoryFree");  
      cp.setValue(memoryFree);
  
      cp = listPage.getProperty("pxRequestorCount");       
      cp.setValue(requestorCount);   
    
      cp = listPage.getProperty("pxAgentCount");       
      cp.setValue(agentCount);
    
      cp = listPage.getProperty("pxListenerCount");       
      cp.setValue(listenerCount);
    
      cp = listPage.getProperty("pxActiveThreadCount");       
      cp.setValue(activeThreadCount);
    
      cp = listPage.getProperty("pxDatabaseConnectionCount");       
      cp.setValue(databaseConnectionCount);
    
      // This literal pairs with the UPDATE's WHERE clause, so the next snapshot for the same node
      // id, node name and system name turns this row into 'interval'.
      cp = listPage.getProperty("pxType");       
      cp.setValue("current");
    
      cp = listPage.getProperty("pxUpdateDateTime");       
      cp.setValue(updateDatetime);
    
      cp = listPage.getProperty("pySysNodeId");       
      cp.setValue(nodeID);
              
      cp = listPage.getProperty("pySystemName");       
      cp.setValue(systemName);

      cp = listPage.getProperty("pxNodeDescription");
      cp.setValue(nodeDescription);

      cp = listPage.getProperty("pxLastPulse");
      cp.setValue(lastPulse);

      cp = listPage.getProperty("pxSystemStart");
      cp.setValue(systemStart);

      cp = listPage.getProperty("pxSnapshotTime");
      cp.setValue(snapshotTime);

      cp = listPage.getProperty("pxMemoryMax");
      cp.setValue(memoryMax);

      cp = listPage.getProperty("pxMemoryUsed");
      cp.setValue(memoryUsed);

      cp = listPage.getProperty("pxCacheSize");
      cp.setValue(cacheSize);
      
      cp = listPage.getProperty("pxCacheSizePercent");
      cp.setValue(cacheSizePercent);

      cp = listPage.getProperty("pxAvgHttpRespTime");
      cp.setValue(avgHttpRespTime);
     
      cp = listPage.getProperty("pxProcessCPUTime");
      cp.setValue(processCPUTime);
 
      cp = listPage.getProperty("pxProcessCPUUsage");
      cp.setValue(processCPUUsage);
 
      cp = listPage.getProperty("pxCacheEnabled");
      cp.setValue(cacheEnabled);
 
      cp = listPage.getProperty("pxConnectionString");
      cp.setValue(connectionString);
      
      cp = listPage.getProperty("pxGarbageCollectionCount");
      cp.setValue(garbageCollectionCount);

      cp = listPage.getProperty("pxMemoryUsedPercent");
      cp.setValue(memoryUsedPercent);

      cp = listPage.getProperty("pxNodeRunState");
      cp.setValue(nodeRunState);

      cp = listPage.getProperty("pyNodeName");
      cp.setValue(node);
 
      cp = listPage.getProperty("pxCreateDateTime");
      cp.setValue(updateDatetime);

      Database aDB = aThread.getDatabase();
      // Saves the filled page as a new System-Status-Details row. A DatabaseException from any
      // step in this block is logged, and no further rows are attempted.
      aDB.save(listPage, true,false);
    }
    catch (DatabaseException ex)
    {
      oLog.error("Error saving", ex);
    }
    
    // Returned whether or not the save succeeded.
    return listPage;
  }

  /**
   * Writes one status row for this node as if it were taken howOld days ago, using live metrics
   * from the same status map. Only pxUpdateDateTime and pxCreateDateTime are shifted; lastPulse,
   * systemStart and snapshotTime stay current. Alert properties are not set, because publishAlerts
   * is not called.
   */
  public static void insertDummyRows(PRThread aThread, int howOld)
  {
	Map m = com.lanritec.belvarex.management.internal.open.SystemStatusAPI.getTotalStatus();
	  
    // The 24L literal makes the product a long. With howOld = 30 the result is 2,592,000,000 ms,
    // which would overflow int (maximum 2,147,483,647). howOld = 1 gives 86,400,000 ms, and a
    // negative value dates the row in the future.
    long ago = howOld * 24L * 60 * 60 * 1000;
    
    Database aDB = aThread.getDatabase();
    long memoryFree = ((Long) m.get("memoryFree")).longValue();
    long memoryTotal = ((Long) m.get("memoryTotal")).longValue();
    int requestorCount = ((Integer) m.get("requestorCount")).intValue();
    int agentCount = ((Integer) m.get("agentCount")).intValue();
    int databaseConnectionCount = ((Integer) m.get("databaseConnectionCount")).intValue();
    String systemName = (String) m.get("systemName");
    String node = (String) m.get("node");
    String nodeID = (String) m.get("nodeID");
    String nodeDescription = (String) m.get("nodeDescription");
    Timestamp lastPulse = new Timestamp(((Date) m.get("lastPulse")).getTime()) ;
    Timestamp systemStart = new Timestamp (((Date) m.get("systemStart")).getTime());
    Timestamp snapshotTime = new Timestamp (((Date) m.get("snapshotTime")).getTime());
    long memoryMax = ((Long) m.get("memoryMax")).longValue();
    long memoryUsed =  ((Long) m.get("memoryUsed")).longValue();
    int memoryUsedPercent = ((Integer) m.get("memoryUsedPercent")).intValue();
    long cacheSize =  ((Long) m.get("cacheSize")).longValue();
    int cacheSizePercent = ((Integer) m.get("cacheSizePercent")).intValue();
    double avgHttpRespTime = ((Double) m.get("avgHttpRespTime")).doubleValue();
    double processCPUTime =  ((Double) m.get("processCPUTime")).doubleValue();
    int processCPUUsage = ((Integer) m.get("processCPUUsage")).intValue();
    boolean cacheEnabled = ((Boolean) m.get("cacheEnabled")).booleanValue();
    String connectionString = (String) m.get("connectionString");
    int garbageCollectionCount = ((Integer) m.get("garbageCollectionCount")).intValue();
    String nodeRunState = (String) m.get("nodeRunState");
    int listenerCount = ((Integer) m.get("listenerCount")).intValue();
    int activeThreadCount = ((Integer) m.get("activeThreadCount")).intValue();

    
    Calendar cal = Calendar.getInstance();
    // For example, howOld = 2 gives the current time minus 172,800,000 ms.
    Timestamp updateDatetime = new Timestamp(cal.getTimeInMillis() - ago);
    
// Updating the previous current records   
    ClipboardPage storeValues = aThread.createPage("System-Status-Details", "pyBindVariables");
    ClipboardPage updatePage = aThread.createPage("Code-Pega-List", "");
    updatePage.putString("pyObjClass","System-Status-Details");

    storeValues.putString("pyBindVariables.pySysNodeId", nodeID);
    storeValues.putString("pyBindVariables.pyNodeName", node);
    storeValues.putString("pyBindVariables.pySystemName", systemName);
    
    // As in the live path, this demotes the node's 'current' rows whatever their age. The
    // backdated row is then saved as 'current' even when newer rows existed.
    String updateType = "UPDATE {Class:System-Status-Details} SET pxType = 'interval' WHERE pxType = 'current' AND pySysNodeId = {pyBindVariables.pySysNodeId} AND pyNodeName = {pyBindVariables.pyNodeName} AND pySystemName = {pyBindVariables.pySystemName}";
    
    try
    {
      aThread.getDatabase().executeRDB(updateType, updatePage);
      storeValues.removeFromClipboard();
    }
    catch (DatabaseException e)
    {

      System.out.println("updating failed");
    }
    
    // This page has the same class and name as the bind-variable page above, and it holds the
    // backdated row.
    ClipboardPage listPage = aThread.createPage("System-Status-Details", "pyBindVariables");

    try
    {
      ClipboardProperty cp = listPage.getProperty("pxMemoryTotal");  
      cp.setValue(memoryTotal);
      
      cp = listPage.getProperty("pxMemoryFree");  
      cp.setValue(memoryFree);
  
      cp = listPage.getProperty("pxRequestorCount");       
      cp.setValue(requestorCount);   
    
      cp = listPage.getProperty("pxAgentCount");       
      cp.setValue(agentCount);
    
      cp = listPage.getProperty("pxListenerCount");       
      cp.setValue(listenerCount);
    
      cp = listPage.getProperty("pxActiveThreadCount");       
      cp.setValue(activeThreadCount);
    
      cp = listPage.getProperty("pxDatabaseConnectionCount");       
      cp.setValue(databaseConnectionCount);
    
      cp = listPage.getProperty("pxType");       
      cp.setValue("current");
    
      cp = listPage.getProperty("pxUpdateDateTime");       
      cp.setValue(updateDatetime);
    
      cp = listPage.getProperty("pySysNodeId");       
      cp.setValue(nodeID);
              
      cp = listPage.getProperty("pySystemName");       
      cp.setValue(systemName);

      cp = listPage.getProperty("pxNodeDescription");
      cp.setValue(nodeDescription);

      cp = listPage.getProperty("pxLastPulse");
      cp.setValue(lastPulse);

      cp = listPage.getProperty("pxSystemStart");
      cp.setValue(systemStart);

      cp = listPage.getProperty("pxSnapshotTime");
      cp.setValue(snapshotTime);

      cp = listPage.getProperty("pxMemoryMax");
      cp.setValue(memoryMax);

      cp = listPage.getProperty("pxMemoryUsed");
      cp.setValue(memoryUsed);

      cp = listPage.getProperty("pxCacheSize");
      cp.setValue(cacheSize);
      
      cp = listPage.getProperty("pxCacheSizePercent");
      cp.setValue(cacheSizePercent);

      cp = listPage.getProperty("pxAvgHttpRespTime");
      cp.setValue(avgHttpRespTime);
     
      cp = listPage.getProperty("pxProcessCPUTime");
      cp.setValue(processCPUTime);
 
      cp = listPage.getProperty("pxProcessCPUUsage");
      cp.setValue(processCPUUsage);
 
      cp = listPage.getProperty("pxCacheEnabled");
      cp.setValue(cacheEnabled);
 
      cp = listPage.getProperty("pxConnectionString");
      cp.setValue(connectionString);
      
      cp = listPage.getProperty("pxGarbageCollectionCount");
      cp.setValue(garbageCollectionCount);

      cp = listPage.getProperty("pxMemoryUsedPercent");
      cp.setValue(memoryUsedPercent);

      cp = listPage.getProperty("pxNodeRunState");
      cp.setValue(nodeRunState);

      cp = listPage.getProperty("pyNodeName");
      cp.setValue(node);
 
      cp = listPage.getProperty("pxCreateDateTime");
      cp.setValue(updateDatetime);

      // Uses the aDB fetched at the top of the method, while the UPDATE above asks the thread for
      // its database again.
      aDB.save(listPage, true,false);
    }
    catch (DatabaseException ex)
    {
      oLog.error("Error saving", ex);
    }
  }
  @Override
  public PegaManagement getManagement()
  {
	  // Returned from PegaManagementAPI.getInstance on each call; this class keeps no reference of
	  // its own.
	  return PegaManagementAPI.getInstance();
  }
  @Override
  public SystemOperationsProvider getSystemOperationsProvider()
  {
	  // Likewise taken from SystemOperationsProviderImpl.getInstance on each call.
	  return SystemOperationsProviderImpl.getInstance();
  }

   @Override
  public HealthMonitorService getHealthMonitorService() {
    // Looked up through the module provider chain on every call; nothing is cached here.
    return PRModulesProvider.get().getPegaManagement().getHealthMonitorService();
  }
} // PRManagementProviderImpl
