/*
 * Takes a one-off status snapshot of the current node and its JVM and returns it as a map keyed by
 * the names of the SS enum constants. SS gives each field a key, a description and a JMX open
 * type, and its two static methods pick subsets of fields. buildSystemStatusReturnType turns the
 * managementValues subset into the CompositeType held in the static oSystemStatusType.
 * getTotalStatus fills the map through put, so its keys are the same strings used as item names in
 * that type. The CPU usage figure depends on the static gLastWallTime and gLastCPUTime, which each
 * successful call overwrites, so each reading covers the time since the previous call.
 */
package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.monitor.external.context.ManagementDaemon;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.session.external.async.IAgent;
import com.lanritec.belvarex.session.external.async.IAgentQueue;
import com.lanritec.belvarex.session.external.async.IAgentsForRuleset;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class SystemStatusAPI {

  private static final String VERSION = ModuleVersion.register("$Id: SystemStatusAPI.java 101490 2014-08-15 15:35:14Z DevUser $");
  private static final LogHelper oLog = new LogHelper(SystemManagementAPI.class);

  /**
   * Each constant carries a key, a description (the same text as the key here) and an open type.
   * The Java type that getTotalStatus stores under a key needs to match that open type: Long for
   * LONG, Integer for INTEGER, Double for DOUBLE, Date for DATE.
   */
  public enum SS implements OpenTypeField {
    systemName("systemName","systemName",SimpleType.STRING),
    node("node","node",SimpleType.STRING),
    nodeID("nodeID","nodeID",SimpleType.STRING),
    nodeDescription("nodeDescription","nodeDescription",SimpleType.STRING),
    lastPulse("lastPulse","lastPulse",SimpleType.DATE),
    systemStart("systemStart","systemStart",SimpleType.DATE),
    snapshotTime("snapshotTime","snapshotTime",SimpleType.DATE),
    memoryFree("memoryFree","memoryFree",SimpleType.LONG), 
    memoryMax("memoryMax","memoryMax",SimpleType.LONG),	
    memoryTotal("memoryTotal","memoryTotal",SimpleType.LONG),
    memoryUsed("memoryUsed","memoryUsed",SimpleType.LONG),
    memoryUsedPercent("memoryUsedPercent","memoryUsedPercent",SimpleType.INTEGER),
    requestorCount("requestorCount", "requestorCount", SimpleType.INTEGER),
    agentCount("agentCount", "agentCount", SimpleType.INTEGER),
    databaseConnectionCount("databaseConnectionCount", "databaseConnectionCount", SimpleType.INTEGER),
    cacheSize("cacheSize", "cacheSize", SimpleType.LONG),
    cacheSizePercent("cacheSizePercent", "cacheSizePercent", SimpleType.INTEGER),
    avgHttpRespTime("avgHttpRespTime", "avgHttpRespTime", SimpleType.DOUBLE),
    processCPUTime("processCPUTime", "processCPUTime", SimpleType.DOUBLE),
    processCPUUsage("processCPUUsage", "processCPUUsage", SimpleType.INTEGER),
    cacheEnabled("cacheEnabled", "cacheEnabled", SimpleType.BOOLEAN),
    connectionString("connectionString", "connectionString", SimpleType.STRING),
    garbageCollectionCount("garbageCollectionCount", "garbageCollectionCount" , SimpleType.INTEGER),
    nodeRunState("nodeRunState", "nodeRunState", SimpleType.STRING),
    activeThreadCount("activeThreadCount", "activeThreadCount", SimpleType.INTEGER),
    listenerCount("listenerCount", "listenerCount", SimpleType.INTEGER),
    systemProductionLevel("systemProductionLevel", "systemProductionLevel", SimpleType.STRING),
    systemConcurrentSessionsAllowed("systemConcurrentSessionsAllowed", "systemConcurrentSessionsAllowed", SimpleType.STRING),
    reqTotalPortletInitiated("reqTotalPortletInitiated", "reqTotalPortletInitiated",SimpleType.INTEGER),
    reqTotalBrowserInitiated("reqTotalBrowserInitiated", "reqTotalBrowserInitiated",SimpleType.INTEGER),
    reqTotalBatchInitiated("reqTotalBatchInitiated", "reqTotalBatchInitiated",SimpleType.INTEGER),
    reqTotalServiceInitiated("reqTotalServiceInitiated", "reqTotalServiceInitiated",SimpleType.INTEGER),
    buildName("buildName", "buildName",SimpleType.STRING),
    buildDate("buildDate", "buildDate",SimpleType.STRING),
    buildMajorVersion("buildMajorVersion", "buildMajorVersion",SimpleType.STRING),
    buildMinorVersion("buildMinorVersion", "buildMinorVersion",SimpleType.STRING),
    buildLabel("buildLabel", "buildLabel",SimpleType.STRING),
    javaVersion("javaVersion","javaVersion",SimpleType.STRING),
 	javaVendor("javaVendor","javaVendor",SimpleType.STRING),
 	javaFullversion("javaFullversion","javaFullversion",SimpleType.STRING),
 	javaHome("javaHome","javaHome",SimpleType.STRING),
 	javaCompiler("javaCompiler","javaCompiler",SimpleType.STRING),
 	javaVmVersion("javaVmVersion","javaVmVersion",SimpleType.STRING),
 	javaVmVendor("javaVmVendor","javaVmVendor",SimpleType.STRING),
 	javaVmInfo("javaVmInfo","javaVmInfo",SimpleType.STRING),
 	javaVmName("javaVmName","javaVmName",SimpleType.STRING),
 	osVersion("osVersion","osVersion",SimpleType.STRING),
 	osName("osName","osName",SimpleType.STRING),
 	osArch("osArch","osArch",SimpleType.STRING),
 	osFileEncoding("osFileEncoding","osFileEncoding",SimpleType.STRING);

    private final String name;
    private final String desc;
    private final OpenType type;
    SS(String aName, String aDesc, OpenType aClass) 
    {
      name = aName;
      desc = aDesc; 
      type = aClass;
    }
    public String getName() {return name;}
    public String getDesc() {return desc;}
    public OpenType getType() {return type;}

    /**
     * Returns a fresh array of 24 fields on every call, so a caller can change its copy without
     * affecting anyone else.
     */
    public static OpenTypeField[] healthValues()
    {
      return new OpenTypeField[] {systemName, node, nodeID, 
    		  nodeDescription, lastPulse, systemStart, snapshotTime,
          memoryFree, memoryMax, memoryTotal, memoryUsed, memoryUsedPercent,
          requestorCount, agentCount, databaseConnectionCount, cacheSize,
          cacheSizePercent, avgHttpRespTime, processCPUTime, processCPUUsage,
          cacheEnabled, connectionString, garbageCollectionCount, nodeRunState};
    }    
    
    /**
     * These 35 fields, in this order, make up the CompositeType built by
     * buildSystemStatusReturnType. getTotalStatus also fills some keys that are not in this list,
     * such as node, memoryMax and snapshotTime.
     */
    public static OpenTypeField[] managementValues()
    {
      return new OpenTypeField[] {
    		  memoryFree,memoryTotal, activeThreadCount, requestorCount,agentCount,
    		  listenerCount,databaseConnectionCount, systemStart, lastPulse, systemName, nodeID,
    		  systemProductionLevel, systemConcurrentSessionsAllowed,
    		  reqTotalPortletInitiated, reqTotalBrowserInitiated, reqTotalBatchInitiated,
    		  reqTotalServiceInitiated, buildName, buildDate, buildMajorVersion, 
    		  buildMinorVersion, buildLabel, javaVersion, javaVendor, javaFullversion,
    		  javaHome, javaCompiler, javaVmVersion, javaVmVendor, javaVmInfo,
    		  javaVmName, osVersion, osName, osArch, osFileEncoding};
    }               
  }
    
  /**
   * Keys the map by getName(), so the entries line up with the item names of a composite type
   * built from the same fields.
   */
  protected static void put(Map m, OpenTypeField sm, Object val)
  {
    m.put(sm.getName(), val);
  } 
  
  /**
   * Resolved once, when the class initializes, so the session's node container must already be
   * available at that point; every later call reads this same node.
   */
  protected static IPRNode oNode = (IPRNode) PREngineProvider.getSession().getNodeContainer();
  
  /**
   * The CPU time and System.nanoTime() from the last successful sample, both in nanoseconds; they
   * start at 0.
   */
  protected static double gLastWallTime = 0;
  protected static double gLastCPUTime = 0;
  
  /**
   * Remains null until buildSystemStatusReturnType succeeds; if an OpenDataException occurs, the
   * error is only logged and the field keeps its earlier value.
   */
  protected static CompositeType oSystemStatusType;
  
  private static final String sBlank = "";
  
  protected static final String sJavaVersion = "java.version";
 	protected static final String sJavaVendor = "java.vendor"; 
 	protected static final String sJavaFullVersion = "java.fullversion"; 
 	protected static final String sJavaHome = "java.home";
 	protected static final String sJavaCompiler = "java.compiler";
 	protected static final String sJavaVMVersion = "java.vm.version";
 	protected static final String sJavaVMVendor = "java.vm.vendor";
 	protected static final String sJavaVMInfo = "java.vm.info";
 	protected static final String sJavaVMName = "java.vm.name";
 	protected static final String sOSVersion = "os.version";
 	protected static final String sOSName ="os.name";
 	protected static final String sOSArch = "os.arch";
 	protected static final String sFileEncoding = "file.encoding";
  
  protected static void buildSystemStatusReturnType()
  {
    try 
    {
      oSystemStatusType = OpenTypeUtils.buildCompositeType("SystemStatus", "Highlevel overview of the operational state of the system.", SS.managementValues());
    } 
    catch (OpenDataException ode) 
    {
      oLog.error("Unable to construct system status return type.", ode);
    }

  }
  
  protected static String encode(String aData)
  {
    if (aData == null) return sBlank;
    
    StringBuffer sb = StringBufferFactory.acquire(256);
    
    for (int i=0; i < aData.length(); i++)
    {
      char c = aData.charAt(i);
      switch(c)
      {
        case ';': case ':': case '\\': case '/': sb.append("\\"); break;
      }
      sb.append(c);
    }
    
    return StringBufferFactory.exchangeForString(sb);
  }
  
  /**
   * Maps both a missing property and an empty one to sBlank, so these map entries are never null.
   */
  protected static String getPropertyValue(String aKey)
  {
  	String value = System.getProperty(aKey);

  	if (value == null) {
  		value = sBlank;
  	} else if (value.length() < 1) {
  		value = sBlank;
  	}
  
  	return value;
  }
  
  /**
   * Gathers all the values into a new raw HashMap. Failures while sampling CPU or counting agents
   * are caught and logged. Errors from the other lookups are not caught and reach the caller.
   */
  public static Map getTotalStatus()
  {
    Map m = new HashMap();
    int[] stats;
    
    // Casts the integration engine to PRIntegrationEngineProvider, because that type is where the
    // listener state manager is reached.
    int listenerCount = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getListenerStateManager().getListenerCount();
    put(m, SS.listenerCount, new Integer(listenerCount));
    
    put(m, SS.activeThreadCount, new Integer(Thread.activeCount()));
    
    // Counts requestors as the length of the node's requestor-name array.
    put(m, SS.requestorCount, new Integer(oNode.getRequestorNames().length));
    put(m, SS.systemName, oNode.getSystemName());
    put(m, SS.node, oNode.getName());
    put(m, SS.nodeID, oNode.getNodeUniqueID());
    // Both the production level and the concurrent-session setting come from properties on the
    // node's pxProcess page and are stored as strings.
    put(m, SS.systemProductionLevel, oNode.getPage("pxProcess").getProperty("pzProductionLevel").getStringValue());
    put(m, SS.systemConcurrentSessionsAllowed, oNode.getPage("pxProcess").getProperty("pxConcurrentSessions").getStringValue());
    
    // The array is read back to front: index 3 is portlet, 2 is browser, 1 is batch and 0 is
    // service. It therefore needs at least four entries.
    stats = oNode.getRequestorCreationStats();
    put(m, SS.reqTotalPortletInitiated, new Integer(stats[3]));
    put(m, SS.reqTotalBrowserInitiated, new Integer(stats[2]));
    put(m, SS.reqTotalBatchInitiated, new Integer(stats[1]));
    put(m, SS.reqTotalServiceInitiated, new Integer(stats[0]));
    
    put(m, SS.buildName, BuildInfo.getBuildName());
    put(m, SS.buildDate, BuildInfo.getBuildDate());
    put(m, SS.buildMajorVersion, BuildInfo.getMajorVersion());
    put(m, SS.buildMinorVersion, BuildInfo.getMinorVersion());
    put(m, SS.buildLabel, BuildInfo.getLabel());
    
    put(m, SS.javaVersion, getPropertyValue("java.version"));
    put(m, SS.javaVendor, getPropertyValue("java.vendor"));
    put(m, SS.javaFullversion, getPropertyValue("java.fullversion"));
    put(m, SS.javaHome, getPropertyValue("java.home"));
    put(m, SS.javaCompiler, getPropertyValue("java.compiler"));
    put(m, SS.javaVmVersion, getPropertyValue("java.vm.version"));
    put(m, SS.javaVmVendor, getPropertyValue("java.vm.vendor"));
    put(m, SS.javaVmInfo, getPropertyValue("java.vm.info"));
    put(m, SS.javaVmName, getPropertyValue("java.vm.name"));
    put(m, SS.osVersion, getPropertyValue("os.version"));
    put(m, SS.osName, getPropertyValue("os.name"));
    put(m, SS.osArch, getPropertyValue("os.arch"));
    put(m, SS.osFileEncoding, getPropertyValue("file.encoding"));
    
    
    // The description and the node URL go through encode, which escapes their separator characters
    // and turns null into a blank string.
    put(m, SS.nodeDescription, encode(oNode.getShortDescription()));
    put(m, SS.connectionString, encode(oNode.getNodeUrl()));
    put(m, SS.snapshotTime, new Date());
    put(m, SS.nodeRunState, oNode.getRunState().toString());
    put(m, SS.cacheEnabled, PREngineProvider.getData().getCacheContainer().enabledGlobally());
    
    //TODO: Figure out how to get cache size.
    put(m, SS.cacheSize, new Long(0));
    put(m, SS.cacheSizePercent, new Integer(0));
    
    //memory information
    Runtime rt = Runtime.getRuntime();
 	 	// currentMemory is the heap the JVM has reserved, freeMemory is the unused part of that,
 	 	// and maxMemory is the ceiling the heap may grow to.
 	 	long currentMemory = rt.totalMemory();
 	 	long freeMemory = rt.freeMemory();	
 	 	long maxMemory = rt.maxMemory();
    long totalMemory = currentMemory - freeMemory;
    // Multiplies by 100 in long arithmetic before dividing, which keeps the precision and avoids
    // int overflow. For example, used 384 MB of a 1024 MB max gives 38400/1024 = 37, truncated
    // from 37.5.
    int totalUsed = (int) ((totalMemory*100)/maxMemory);
    
    put(m, SS.memoryMax, new Long(maxMemory));
   	put(m, SS.memoryUsed, new Long(totalMemory));
   	put(m, SS.memoryUsedPercent, new Integer(totalUsed));
   	// The garbage collection figure is the node's major-collection count.
   	put(m, SS.garbageCollectionCount, new Integer(oNode.getMajorGCCollectionCount()));
    
    try
    {
      //Process CPU time
    	MBeanServer mbs =  ManagementFactory.getPlatformMBeanServer();
    	
    	// Reads ProcessCpuTime, in nanoseconds, from the platform OperatingSystem MBean. If the
    	// attribute is missing, list.get(0) or the Long cast throws, and the catch below leaves
    	// both CPU keys out of the map.
    	ObjectName name = ObjectName.getInstance("java.lang:type=OperatingSystem");
    	AttributeList list = mbs.getAttributes(name, new String[]{ "ProcessCpuTime" });
    	 
    	Attribute att = (Attribute) list.get(0);
    	double currentCPUTime = ((Long) att.getValue()).doubleValue();
    	
    	double currentWallTime = System.nanoTime();
    	int cpuCount = Runtime.getRuntime().availableProcessors();
    	
    	// Divides CPU time by the wall time available on all processors. For example, 2e9 ns of
    	// CPU over 1e9 ns of wall time on 4 processors gives 2e9/4e9 = 0.5, which becomes 50
    	// percent after the cast.
    	double levelUsage = ((currentCPUTime - gLastCPUTime) / (cpuCount * (currentWallTime - gLastWallTime)));
    	int iCpuUtil = (int) (levelUsage * 100);
    
    	// Saves this sample for the next call; a failed attempt does not update it.
    	gLastWallTime = currentWallTime;
   		gLastCPUTime = currentCPUTime;
   		
   		// Converts nanoseconds to seconds, so 3.5e9 becomes 3.5. Autoboxing stores a Double here
   		// and an Integer for the usage, which match the DOUBLE and INTEGER open types.
   		double currentCPUTimeinSeconds = currentCPUTime / 1000000000.0;
   		put(m, SS.processCPUTime, currentCPUTimeinSeconds);
   		put(m, SS.processCPUUsage, iCpuUtil);
    } catch (Exception e1)
    {
      oLog.error("Unable to calculate CPU Utilization", e1);
    }
    
    // When no management daemon exists, the average response time is reported as 0.
    ManagementDaemon md = PREngineProvider.getMon().getManagementDaemon();
    if (md != null)
    	put(m, SS.avgHttpRespTime, new Double(md.getAverageHTTPResposeTime()));
    else
    	put(m, SS.avgHttpRespTime, new Double(0));
    
   	// Uses the values captured in the memory block above, so free, total and the percentage all
   	// come from the same sample.
   	put(m, SS.memoryFree, new Long(freeMemory));
   	put(m, SS.memoryTotal, new Long(currentMemory));
   	put(m, SS.databaseConnectionCount, new Integer(PREngineProvider.getData().getDatabaseImplConnectionManager().getManagedConnectionCount()));
    
    int agentCount = -1; // stays -1 when agents are disabled or not yet available
    // Agents are counted unless the "agent/enable" setting is false; the setting defaults to true
    // when absent.
    if(PREngineProvider.getExec().getSettings().getAsBoolean("agent/enable", true))
    {
      try
      {
        
        IAgent mMasterAgent = PREngineProvider.getSession().static_Agent();
        if (mMasterAgent != null)
        {
          Map<String, IAgentsForRuleset> agentMap = mMasterAgent.getAgentMap();
          
          // The count changes from -1 to 0 only when the map has entries. So 0 means agents exist
          // but none is running, while an empty map leaves -1.
          if (!agentMap.isEmpty())
          {
          	agentCount = 0;
            
            Iterator<IAgentsForRuleset> iter = agentMap.values().iterator();
            while (iter.hasNext())
            {
              IAgentsForRuleset agentsForRuleset = iter.next();
              
              IAgentQueue[] agentQArray = agentsForRuleset.getQueues();
              for (int q = 0; q < agentQArray.length; q++)
              {
                IAgentQueue agentQ = agentQArray[q];
                // Only queues whose status equals "Running" exactly (case-sensitive) are counted;
                // null queues are skipped.
                if (agentQ != null && "Running".equals(agentQ.getAgentStatus()))
                {
                	agentCount++;
                }
              }
            }            
          }
        }
      }
      catch (Exception e)
      {
        // An exception part-way through the loop leaves agentCount at the count reached so far.
        oLog.error("Unable to show node summary data before agents have initialized. Please wait up 60 seconds after node startup before using System Management Application.", e);
      }
    }
    
    // agentCount is autoboxed to Integer to match its INTEGER type.
    put(m, SS.agentCount, agentCount);
    
    IPRThread theThread = (IPRThread)ThreadContainer.get();
		// With no thread on the current context, both date keys are still added, with null values.
		if (theThread == null) 
		{ 
			put(m, SS.systemStart, null);
			put(m, SS.lastPulse, null); 
		} 
		else
		{
      ClipboardPage pxProcess = theThread.getPage("pxProcess");
			ClipboardPage pxAdminSystem = pxProcess.getPage("pxAdminSystem");
	
      Date lastPulse = null;
      // Falls back to the process start time when the page has no last-pulse value, so lastPulse
      // is only null if that date is missing too.
      if (pxAdminSystem.isEmpty("pyLastSystemPulse")){
      	lastPulse = pxProcess.getDate("pxProcessStartedWall");
      } else {
      	lastPulse = pxAdminSystem.getDate("pyLastSystemPulse");
      }
	
			// Saves the thread's auto-chaining and inference settings and turns both off while the
			// start date is read, then sets them back to the saved values afterwards.
			boolean acDisabled = false;
			boolean ieEnabled = false;
			acDisabled = theThread.getDisableAutoChaining();
			ieEnabled = theThread.getInferenceEngineEnabled();
			theThread.setDisableAutoChaining(true);
			theThread.setInferenceEngineEnabled(false);
	
			put(m, SS.systemStart, pxProcess.getDate("pxProcessStartedWall"));	
			put(m, SS.lastPulse, lastPulse);
	
			theThread.setDisableAutoChaining(acDisabled);
			theThread.setInferenceEngineEnabled(ieEnabled);
			theThread = null; 
		}
		
    // The caller receives a mutable map that this code keeps no reference to.
    return m;
  }

}
