/*
 * Builds XML diagnostic reports about the running node into a pooled StringBuffer, using the XML
 * helpers inherited from ManagementAPIHelper. systemStatus gathers node identity, start and pulse
 * times from the clipboard, memory figures, counts of requestors, threads, agents, listeners and
 * database connections, requestor-creation statistics, build details and selected JVM system
 * properties, all inside one root element. RetrieveSystemInfo writes a zip to the diagnostic area
 * holding that status, other management reports, an optional garbage-collection log and each log
 * type, then returns XML pointing at the zip. Both methods catch any exception, log it, turn it
 * into an error document through processException, and still return the buffer as a String.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.session.internal.async.Agent;
import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.priv.management.web.WebTierRuntimeEnvironmentAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerStateManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The unqualified calls initialize, appendElementStart, appendSimpleElement, appendElementEnd,
 * finish and processException are inherited from the superclass chain.
 */
public class SystemManagementAPI extends ManagementAPIHelper
{
    
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";

    public static final String VERSION = ModuleVersion.register
        ("$Id: SystemManagementAPI.java,v 1.20 2007/03/23 18:19:22 devuser Exp $");
    
    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(SystemManagementAPI.class);
    
    /**
     * Root element name for both reports; initialize, finish and processException must all receive
     * this same name so the document opens and closes consistently.
     */
    private static String TOPELEMENT = "SystemInformation";
    
    private static final String SYSTEMMANAGEMENT_INFORMATION_FOLDER = "SystemManagementInformation/";
    
    private static final String sUnavailable = "Unavailable";
    private static final String sBlank = "";
    /**
     * Each key below is emitted as a VMInformation Name and looked up through getPropertyValue, so
     * a key the running JVM does not define produces an empty Value, not an error.
     */
    private static final String sJavaVersion = "java.version";
    private static final String sJavaVendor = "java.vendor";
    private static final String sJavaFullVersion = "java.fullversion";
    private static final String sJavaHome = "java.home";
    private static final String sJavaCompiler = "java.compiler";
    private static final String sJavaVMVersion = "java.vm.version";
    private static final String sJavaVMVendor = "java.vm.vendor";
    private static final String sJavaVMInfo = "java.vm.info";
    private static final String sJavaVMName = "java.vm.name";
    private static final String sOSVersion = "os.version";
    private static final String sOSName = "os.name";
    private static final String sOSArch = "os.arch";
    private static final String sFileEncoding = "file.encoding";
    
    /**
     * Fetched once when the class initializes and shared by every method here; all node-level
     * figures in the reports come from this one instance.
     */
    private static final PRNodeImpl oNode = (PRNodeImpl)PRNodeImpl.getInstance();
    
    /**
     * Passing null asks countRequestors for every tenant; RetrieveSystemInfo uses this form for
     * the SystemStatus.xml entry.
     */
    public static String SystemStatus() {         
        return systemStatus(null);
    }

    /**
     * The system status with the requestor count of one tenant (of all tenants when none is named).
     */
    public static Object SystemStatus(String tenant) {
        // Declared as Object, but the value is always the String built by systemStatus.
        return systemStatus(tenant);
    }

    private static String systemStatus(String aTenant) {
        
 		// 3000 is only the starting capacity; the buffer grows as needed and is handed back
 		// through exchangeForString at the end of the method on both the success and the error
 		// path.
 		StringBuffer sb = StringBufferFactory.acquire(3000);
 		
 		try {
 		    // Writes the root start before any element, so every later append lands inside it.
 		    initialize(sb, TOPELEMENT);
 		    
 			//Get the map of agents in the node.
 	        Map agentMap = Agent.getInstance(oNode).getAgentMap();
 			
 	        //Get any of the agent information.
 	        int agentCount = 0;
 	        // A null agent map is reported as zero agents instead of failing the whole report.
 	        if (agentMap != null)
 	            agentCount = agentMap.size();
 			
 	        //Get the number of listeners
 			int listenerCount = ((com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider) com.lanritec.belvarex.common.PREngineProvider.getIntegrationEngine()).getListenerStateManager().getListenerCount();
 			
 			//The different ways of creating requestors are maintained in an array.
 			int[] stats = oNode.getRequestorCreationStats();	
 			
 			//Memory statistics
 			Runtime runtime = Runtime.getRuntime();
 			
 			// Now compile the important information into the XML buffer.
 			appendElementStart(sb, "BelvaRexNodeInformation");
 			appendSimpleElement(sb, "SystemName", oNode.getName());
 			appendSimpleElement(sb, "SystemNodeUniqueID", oNode.getNodeUniqueID());
 			
 			// Get the thread from the thread container.
 			PRThreadImpl theThread = (PRThreadImpl)ThreadContainer.get();
 			
 			// With no thread in the ThreadContainer the clipboard pages can't be read, so both
 			// time elements get the literal Unavailable while the rest of the report still gets
 			// built.
 			if (theThread == null) {
 			    appendSimpleElement(sb, "SystemStartTime", "Unavailable");
 				appendSimpleElement(sb, "PulseLastRun", "Unavailable");
 			}
 			else {
 				// Use a date format formatter object which carries the format of the date for string conversion of date field.
 				// Create an object of that format which will be used with DateFormat object get the starttime and last pulse run time.
 				// So basically we get the date object and apply the format to it.
 				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
 				// If either page lookup or a date read fails, the exception reaches the outer
 				// catch and the whole report becomes an error document.
 				ClipboardPage pxProcess = theThread.getPage("pxProcess");
 				ClipboardPage pxAdminSystem = pxProcess.getPage("pxAdminSystem");

 				appendSimpleElement(sb, "SystemStartTime", df.format(pxProcess.getDate("pxProcessStartedWall")));
 				// When no system pulse has been recorded yet, PulseLastRun falls back to the
 				// process start time, so the element always carries a date.
 				if (pxAdminSystem.isEmpty("pyLastSystemPulse")) {
 					appendSimpleElement(sb, "PulseLastRun", df.format(pxProcess.getDate("pxProcessStartedWall")));
 				}
 				else {
 					appendSimpleElement(sb, "PulseLastRun", df.format(pxAdminSystem.getDate("pyLastSystemPulse")));
 				}
 				// Only clears the local reference; the thread stays in the ThreadContainer.
 				theThread = null;
 			}
 			
 			// These two values come from the node's own pxProcess page, not the thread's, so they
 			// are written even when no thread was found.
 			appendSimpleElement(sb, "ProductionLevel", oNode.getPage("pxProcess").getProperty("pzProductionLevel"));
 			appendSimpleElement(sb, "ConcurrentSessionsAllowed", oNode.getPage("pxProcess").getProperty("pxConcurrentSessions"));
 			// Both figures are raw byte counts as returned by Runtime; for example 536870912 total
 			// and 209715200 free means about 312 MB in use.
 			appendSimpleElement(sb, "TotalMemory", Long.toString(runtime.totalMemory()));
 			appendSimpleElement(sb, "TotalFreeMemory", Long.toString(runtime.freeMemory()));
 			// With a tenant named, only that tenant's requestors count; the other figures in this
 			// section stay node-wide.
 			appendSimpleElement(sb, "NumberRequestors", Integer.toString(countRequestors(aTenant)));
 			// Thread.activeCount is an estimate limited to the current thread's group, not a count
 			// of every thread in the JVM.
 			appendSimpleElement(sb, "NumberActiveThreads", Integer.toString(Thread.activeCount()));
 			appendSimpleElement(sb, "NumberAgents", Integer.toString(agentCount));
 			appendSimpleElement(sb, "NumberListeners", Integer.toString(listenerCount));
 			appendSimpleElement(sb, "NumberDatabaseConnections", Integer.toString(DatabaseImpl.getConnectionManager().getManagedConnectionCount()));
 			appendElementEnd(sb, "BelvaRexNodeInformation");
 			
 			appendElementStart(sb, "SystemWideRequestorStarts");
 			// The statistics array is read in reverse: index 3 is portlet, 2 browser, 1 batch and
 			// 0 service starts, so it must hold at least four entries or an
 			// ArrayIndexOutOfBoundsException sends the report to the catch block.
 			appendSimpleElement(sb, "PortletInitiated", Integer.toString(stats[3]));
 			appendSimpleElement(sb, "BrowserInitiated", Integer.toString(stats[2]));
 			appendSimpleElement(sb, "BatchInitiated", Integer.toString(stats[1]));
 			appendSimpleElement(sb, "ServiceInitiated", Integer.toString(stats[0]));
 			appendElementEnd(sb, "SystemWideRequestorStarts");
 			
 			appendElementStart(sb, "BelvaRexBuildInformation");
 			appendSimpleElement(sb, "Name", BuildInfo.getBuildName());
 			appendSimpleElement(sb, "Date", BuildInfo.getBuildDate());
 			appendSimpleElement(sb, "MajorVersion", BuildInfo.getMajorVersion());
 			appendSimpleElement(sb, "MinorVersion", BuildInfo.getMinorVersion());
 			appendSimpleElement(sb, "BuildLabel", BuildInfo.getLabel());
 			appendElementEnd(sb, "BelvaRexBuildInformation");
 			
 			// Each property becomes its own VMInformation element with a Name and a Value child,
 			// in the order of the key constants.
 			appendElementStart(sb, "JavaVMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sJavaVersion);
 			appendSimpleElement(sb, "Value", getPropertyValue(sJavaVersion));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sJavaVendor);
 			appendSimpleElement(sb, "Value", getPropertyValue(sJavaVendor));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sJavaFullVersion);
 			appendSimpleElement(sb, "Value", getPropertyValue(sJavaFullVersion));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sJavaHome);
 			appendSimpleElement(sb, "Value", getPropertyValue(sJavaHome));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sJavaCompiler);
 			appendSimpleElement(sb, "Value", getPropertyValue(sJavaCompiler));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sJavaVMVersion);
 			appendSimpleElement(sb, "Value", getPropertyValue(sJavaVMVersion));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sJavaVMVendor);
 			appendSimpleElement(sb, "Value", getPropertyValue(sJavaVMVendor));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sJavaVMInfo);
 			appendSimpleElement(sb, "Value", getPropertyValue(sJavaVMInfo));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sJavaVMName);
 			appendSimpleElement(sb, "Value", getPropertyValue(sJavaVMName));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sOSVersion);
 			appendSimpleElement(sb, "Value", getPropertyValue(sOSVersion));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sOSName);
 			appendSimpleElement(sb, "Value", getPropertyValue(sOSName));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sOSArch);
 			appendSimpleElement(sb, "Value", getPropertyValue(sOSArch));
 			appendElementEnd(sb, "VMInformation");
 			appendElementStart(sb, "VMInformation");
 			appendSimpleElement(sb, "Name", sFileEncoding);
 			appendSimpleElement(sb, "Value", getPropertyValue(sFileEncoding));
 			appendElementEnd(sb, "VMInformation");
 			appendElementEnd(sb, "JavaVMInformation");
 			
 			// Closes the root; an exception skips this, and processException writes the error form
 			// instead.
 			finish(sb, TOPELEMENT);	
 		}
 		catch (Exception e) {
 			// The message carries the exception's toString, is logged with the stack trace, and
 			// goes with the root name to processException.
 			final String msg = "Exception getting system information: " + e.toString();
 			oLog.error(msg, e);
 			processException(sb, msg, TOPELEMENT);
 		}
 		
 		// Counterpart of acquire at the top: converts the buffer into the returned String, so sb
 		// must not be used after this.
 		return StringBufferFactory.exchangeForString(sb);
	}
	
	/**
	 * The number of the node's requestors of the tenant (of all when none is named).
	 */
	private static int countRequestors(String aTenant) {
		// Counts by testing each requestor name with isOfTenant; for example, five names of which
		// two match give 2.
		String[] names = oNode.getRequestorNames();
		int count = 0;
		for (int i = 0; i < names.length; i++) {
			if (RequestorManagementAPI.isOfTenant(names[i], aTenant))
				count++;
		}
		return count;
	}

	/**
	 * Unlike the others this is an instance method; it calls the static report builders and writes
	 * each result as one zip entry.
	 */
	public String RetrieveSystemInfo() {
	    StringBuffer sb = StringBufferFactory.acquire(3000);
	    
 		try {
 		    initialize(sb, TOPELEMENT);
 		    
 		    // The millisecond timestamp makes the name unique per call, for example
 		    // SystemManagementInformation/SMA_INFO_1234.zip, though two calls in the same
 		    // millisecond would produce the same name.
 		    String outFilename = SYSTEMMANAGEMENT_INFORMATION_FOLDER + "SMA_INFO_" + System.currentTimeMillis() + ".zip";
 			// The same relative filename is reused in the FileURL element, so the returned link
 			// matches the written file.
 			ZipOutputStream out = new ZipOutputStream(new PROutputStream("file://diagnostic:/SystemManagement/" + outFilename));

 			try {
	 				// ZipOutputStream needs putNextEntry, write and closeEntry in this order for
	 				// each entry; getBytes uses the platform default charset.
	 				out.putNextEntry(new ZipEntry("SystemStatus.xml"));
	 				out.write(SystemStatus().getBytes());
	 				out.closeEntry();	 					
	 				
	 				out.putNextEntry(new ZipEntry("RequestorList.xml"));
	 				out.write(RequestorManagementAPI.RequestorList().getBytes());
	 				out.closeEntry();
	 				
	 				out.putNextEntry(new ZipEntry("AgentStatus.xml"));
	 				out.write(AgentManagementAPI.AgentStatus().getBytes());
	 				out.closeEntry();
	 				
	 				out.putNextEntry(new ZipEntry("ListenerStatus.xml"));
	 				out.write(ListenerManagementAPI.ListenerStatus().getBytes());
	 				out.closeEntry();
	 				
	 				out.putNextEntry(new ZipEntry("ClassLoaderSummary.xml"));
	 				out.write(ClassLoaderManagementAPI.ClassSummary().getBytes());
	 				out.closeEntry();
	 				
	 				out.putNextEntry(new ZipEntry("RuleCacheSummary.xml"));
	 				out.write(RuleCacheManagementAPI.Summary().getBytes());
	 				out.closeEntry();
		 			
            		out.putNextEntry(new ZipEntry("RuleAssemblyCacheSummary.xml"));
	 				out.write(RuleAssemblyCacheManagementAPI.Summary().getBytes());
	 				out.closeEntry();
		 			
            		out.putNextEntry(new ZipEntry("ModuleVersionReport.xml"));
            		out.write(ModuleVersionReportAPI.ReportAll().getBytes());
	 				out.closeEntry();
		 			
            		out.putNextEntry(new ZipEntry("ConfigurationStatus.xml"));
            		out.write(ConfigurationManagementAPI.ConfigurationStatus().getBytes());
	 				out.closeEntry();
		 			
            		out.putNextEntry(new ZipEntry("RulesetVersionReport.xml"));
            		out.write(ReportsAPI.RulesetVersionReport().getBytes());
	 				out.closeEntry();
		 			
            		out.putNextEntry(new ZipEntry("AuthorizationReport.xml"));
            		out.write(AuthorizationManagementAPI.ContextCacheSummary().getBytes());
	 				out.closeEntry();
            		
            		out.putNextEntry(new ZipEntry("WebTierRuntimeEnvironment.xml"));
            		out.write(WebTierRuntimeEnvironmentAPI.RuntimeEnvironmentInfo().getBytes());
	 				out.closeEntry();
	 				
            		out.putNextEntry(new ZipEntry("ETierRuntimeEnvironment.xml"));
            		out.write(ETierRuntimeEnvironmentAPI.RuntimeEnvironmentInfo().getBytes());
	 				out.closeEntry();
	 				
		 			//Add Garbage collection info
		 			byte[] buf = new byte[1024];
            		// The log path comes from settings with an empty default; null or empty skips
            		// the entry, but a configured path that can't be opened throws and fails the
            		// whole zip.
            		String aLogFile = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getFSSetting("garbagecollection/logfile", "", false, true);
            		
            		if (aLogFile != null  && aLogFile.length() != 0) {
                		InputStream in = new FileInputStream(aLogFile);
                		try {
                			out.putNextEntry(new ZipEntry("GarbageCollection.txt"));
                			int len;
                			// read returns -1 at end of stream, so the loop copies at most 1024
                			// bytes per pass until the file is exhausted.
                			while ((len = in.read(buf)) > 0) {
                				out.write(buf, 0, len);
                			}
                			out.closeEntry();
                		} finally {
                			in.close();
                		}
            		}
            		
            		// Add the contents of all the logs.
		 			String[] logList = LogHelper.getLogTypes();
		 			// Every log type gets one entry named from its type and path; two identical
		 			// entry names would make ZipOutputStream throw a ZipException for a duplicate
		 			// entry.
		 			for (int i = 0; i < logList.length; i++) {
                		InputStream in = LogHelper.getLogFileInputStream(logList[i]); 
                		try {
                		out.putNextEntry(new ZipEntry(logList[i] + "_" + LogHelper.getPath(logList[i]) + ".txt"));
                		int len;
                		while ((len = in.read(buf)) > 0) {
                			out.write(buf, 0, len);
                		}
	    				out.closeEntry();
                		} finally {
                			in.close();
                		}
		 			}	
               	
	 			}
 				catch (Exception e)
 				{
					// Rethrows to the outer catch after the finally block has closed the stream,
					// so the failure is logged and reported as an error document.
					throw e;
 				}
 				finally
 				{
 					if (out != null)
 					{
 						// Closing the stream writes the zip's central directory; without it the
 						// file would not be a readable archive.
 						out.close();
 					}
 				}
 	 			
			// Reached only when every entry was written; the link is a query-string path relative
			// to the diagnostic SystemManagement area.
			appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/" + outFilename);
			finish(sb, TOPELEMENT);
		}
		catch (Exception e) {
			final String msg = "Exception getting system information: " + e.toString();
			oLog.error(msg, e);
			processException(sb, msg, TOPELEMENT);
		}	    
	    
	    return StringBufferFactory.exchangeForString(sb);
	}
	
	/**
	 * Turns a missing or empty system property into the empty string, so the Value element is
	 * always written with text.
	 */
	private static String getPropertyValue(String aKey)
	{
		oLog.debug("Entered in to get property value method...");

		String value = System.getProperty(aKey);
		if(value == null)
		{
			value = sBlank;
		}
		else
		{
			if(value.length() < 1)
			{
				value = sBlank;
			}
		}
		return value;
	}
}
