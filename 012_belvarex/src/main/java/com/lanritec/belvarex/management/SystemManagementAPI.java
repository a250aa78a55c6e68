/*
 * Builds an XML status report for the local node and returns it as one string. SystemStatus opens
 * a SystemInformation document and gathers counts from the agent map, the listener manager, the
 * node and the connection manager. It queries the node's start and last pulse times through the
 * calling thread's database. It then writes the node, requestor-start, build and JVM property
 * sections in that order. Any exception along the way is logged and turned by processException
 * into an error document under the same root element.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.engine.context.Agent;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.services.ListenerStateManager;

import java.text.DateFormat;
import java.util.Iterator;
import java.util.Map;

/**
 * JMX wrapper for a system management commands.
 * 
 * <br /><code>SystemStatus</code> returns an XML
 * encoded status.
 */
public class SystemManagementAPI extends ManagementAPIHelper
{
    public static final String
    COPYRIGHT    =   "Copyright (c) 2005 Example Corp.",
    VERSION      =   ModuleVersion.register("$Id: SystemManagementAPI.java,v 1.14 2006/05/31 14:01:06 devuser3 Exp $");

    /**
     * The Class object is cached in systemManagementAPIClass on first use, so classForName runs
     * only once for this logger.
     */
    private static final LogHelper oLog = new LogHelper( ( SystemManagementAPI.systemManagementAPIClass == null ? ( SystemManagementAPI.systemManagementAPIClass = classForName( "com.lanritec.belvarex.management.SystemManagementAPI" ) ) : SystemManagementAPI.systemManagementAPIClass ) );

    /**
     * The root element name is passed to initialize, finish and processException, so the normal
     * output and the error output share one root.
     */
    private static String TOPELEMENT = "SystemInformation";
    
    private static final String sBlank = "";
    /**
     * Each key below is written as the Name of a VMInformation entry and is also looked up through
     * getPropertyValue to supply its Value.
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
     * The node is resolved once at class load, and every call reports on this one node. If the
     * node container is not a PRNodeImpl, the cast makes class initialization fail with a
     * ClassCastException.
     */
    private static final PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();

    /**
     * 
     * @return a String containing the status of the system
     */
    public static String SystemStatus( )
    {
        // The buffer is requested with size 3000 and exchanged for a String at the end. The return
        // sits after the catch, so it runs on both the normal path and the error path.
        StringBuffer sb = StringBufferFactory.acquire( 3000 );

        try
        {
            initialize( sb, TOPELEMENT );

            Map m = Agent.getInstance( oNode ).getAgentMap();

            int iAgentCount = 0;
            // A null agent map counts as zero agents instead of failing.
            if( m != null )
            {
                iAgentCount = m.size();
            }
            int iListenerCount = ListenerStateManager.getListenerCount();

            // The stats are read below by index (0 service, 1 batch, 2 browser, 3 portlet), so the
            // array needs at least four entries.
            int[] stats = ((PRNodeImpl) oNode).getRequestorCreationStats();

            // The node ID is upper-cased before it is compared with pySysNodeID. The quoted column
            // aliases keep the mixed-case names that the getDate calls below look up.
            String rdbQuery = "select pyLastPulseDateTime as \"pyLastPulseDateTime\", pyStartedDateTime as \"pyStartedDateTime\" from {Class: System-Status-Nodes} where (pySysNodeID = '" + ((PRNodeImpl)oNode).getNodeUniqueID().toUpperCase()+"')";
            ClipboardPage onePage     = null ;
        
            // Get database
            PRThreadImpl theThread = (PRThreadImpl)ThreadContainer.get ();

            // The database and the list page come from the requestor thread bound to the caller.
            // Without one, the NullPointerException thrown here is caught below and reported as an
            // error document.
            if( theThread == null )
            {
                oLog.error( "Must be invoked in context of an active requestor" );
                throw new NullPointerException( "No active PRThread in ThreadContainer" );
            }

            Database db = theThread.getDatabase ();
            ClipboardPage systemInfoPage = theThread.createPage( "Code-Pega-List", "systemInfo" );
            systemInfoPage.putString("pyMaxRecords", "0");
            db.executeRDB (rdbQuery, systemInfoPage);
            theThread = null;
            db = null;

            // The loop below leaves onePage at the last entry of pxResults. With no rows, onePage
            // stays null, so the first getDate call throws and the catch produces the error
            // document instead.
            ClipboardProperty resultList = systemInfoPage.getProperty( "pxResults" );

            // Keep the last result page
            for (Iterator li = resultList.iterator(); li.hasNext(); )
            {
                onePage = ((ClipboardProperty) li.next()).getPageValue();
                if( !li.hasNext() )
                {
                    break;
                }
            }

            Runtime runtime = Runtime.getRuntime();

            appendElementStart( sb, "BelvaRexNodeInformation" );
            appendSimpleElement( sb, "SystemName", oNode.getName() );
            // DateFormat.getDateTimeInstance with LONG for both date and time formats in the JVM's
            // default locale, and the same format is used for PulseLastRun.
            appendSimpleElement( sb, "SystemStartTime" ,
                    DateFormat.getDateTimeInstance( DateFormat.LONG
                    , DateFormat.LONG ).format( onePage.getDate( "pyStartedDateTime" ) ) );
            // Both values are bytes as Runtime reports them: totalMemory is the heap currently
            // allocated and freeMemory is the unused part of it.
            appendSimpleElement( sb, "TotalMemory", Long.toString( runtime.totalMemory() ) );
            appendSimpleElement( sb, "TotalFreeMemory", Long.toString( runtime.freeMemory() ) );
            // The requestor count is the length of the node's requestor-name array, and
            // activeCount estimates the live threads in the current thread's group.
            appendSimpleElement( sb, "NumberRequestors", Integer.toString( oNode.getRequestorNames().length ) );
            appendSimpleElement( sb, "NumberActiveThreads" , Integer.toString( Thread.activeCount() ) );

            appendSimpleElement( sb, "NumberAgents", Integer.toString( iAgentCount ) );
            appendSimpleElement( sb, "NumberListeners", Integer.toString( iListenerCount ) );
            appendSimpleElement( sb, "NumberDatabaseConnections" , Integer.toString( DatabaseImpl.getConnectionManager().getManagedConnectionCount() ) );
            appendSimpleElement( sb, "PulseLastRun",  DateFormat.getDateTimeInstance( DateFormat.LONG
                    , DateFormat.LONG ).format( onePage.getDate( "pyLastPulseDateTime" ) ) );
            appendElementEnd(sb, "BelvaRexNodeInformation");
            
            // This section maps the stats array by index, so reordering the array changes which
            // label each count appears under.
            appendElementStart( sb, "SystemWideRequestorStarts" );
            appendSimpleElement( sb, "PortletInitiated", Integer.toString( stats[3] ) );
            appendSimpleElement( sb, "BrowserInitiated", Integer.toString( stats[2] ) );
            appendSimpleElement( sb, "BatchInitiated", Integer.toString( stats[1] ) );
            appendSimpleElement( sb, "ServiceInitiated", Integer.toString( stats[0] ) );
            appendElementEnd(sb, "SystemWideRequestorStarts");

            appendElementStart( sb, "BelvaRexBuildInformation" );
            appendSimpleElement( sb, "Name", BuildInfo.getBuildName() );
            appendSimpleElement( sb, "Date", BuildInfo.getBuildDate() );
            appendSimpleElement( sb, "MajorVersion", BuildInfo.getMajorVersion() );
            appendSimpleElement( sb, "MinorVersion", BuildInfo.getMinorVersion() );
            appendSimpleElement( sb, "BuildLabel", BuildInfo.getLabel() );
            appendElementEnd(sb, "BelvaRexBuildInformation");
            
            // The section below writes thirteen VMInformation entries, each holding the property
            // key as Name and its current value as Value.
            appendElementStart( sb, "JavaVMInformation" );

            appendElementStart( sb, "VMInformation" );
            appendSimpleElement( sb, "Name", sJavaVersion );
            appendSimpleElement( sb, "Value", getPropertyValue( sJavaVersion ) );      
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" );            
            appendSimpleElement( sb, "Name", sJavaVendor );
            appendSimpleElement( sb, "Value", getPropertyValue( sJavaVendor ) );
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" );            
            appendSimpleElement( sb, "Name", sJavaFullVersion );
            appendSimpleElement( sb, "Value", getPropertyValue( sJavaFullVersion ) );
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" );
            appendSimpleElement( sb, "Name", sJavaHome );
            appendSimpleElement( sb, "Value", getPropertyValue( sJavaHome ) );
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" );
            appendSimpleElement( sb, "Name", sJavaCompiler );
            appendSimpleElement( sb, "Value", getPropertyValue( sJavaCompiler ) );
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" );
            appendSimpleElement( sb, "Name", sJavaVMVersion );
            appendSimpleElement( sb, "Value", getPropertyValue( sJavaVMVersion ) );
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" );
            appendSimpleElement( sb, "Name", sJavaVMVendor );
            appendSimpleElement( sb, "Value", getPropertyValue( sJavaVMVendor ) );
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" );
            appendSimpleElement( sb, "Name", sJavaVMInfo );
            appendSimpleElement( sb, "Value", getPropertyValue( sJavaVMInfo ) );
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" );
            appendSimpleElement( sb, "Name", sJavaVMName );
            appendSimpleElement( sb, "Value", getPropertyValue( sJavaVMName ) );
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" );
            appendSimpleElement( sb, "Name", sOSVersion );
            appendSimpleElement( sb, "Value", getPropertyValue( sOSVersion ) );
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" );
            appendSimpleElement( sb, "Name", sOSName );
            appendSimpleElement( sb, "Value", getPropertyValue( sOSName ) );     
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" ); 
            appendSimpleElement( sb, "Name", sOSArch );
            appendSimpleElement( sb, "Value", getPropertyValue( sOSArch ) );    
            appendElementEnd(sb, "VMInformation");
            
            appendElementStart( sb, "VMInformation" );            
            appendSimpleElement( sb, "Name", sFileEncoding );
            appendSimpleElement( sb, "Value", getPropertyValue( sFileEncoding ) );
            appendElementEnd(sb, "VMInformation");
            
            appendElementEnd(sb, "JavaVMInformation");
            
            // Closing the root happens only when every step above succeeds, and an exception skips
            // straight to the catch block.
            finish( sb, TOPELEMENT );
        }
        catch( Exception e )
        {
            // The message is built from the exception's toString, logged with its stack trace, and
            // written by processException into the same buffer, which may already hold partly
            // written elements.
            String msg = "Exception getting system information: " + e.toString();
            oLog.error( msg, e );
            processException( sb, msg, TOPELEMENT );
        }

        return StringBufferFactory.exchangeForString( sb );
    }
    
    /**
     * Returns the value of System.getProperty, or an empty string when the key is unset or its
     * value is empty. For example, a JVM that defines no java.fullversion yields an empty Value
     * element rather than a null.
     */
    private static String getPropertyValue( String aKey )
    {
    	oLog.debug("Entered in to get property value method...");    	
    	String value = System.getProperty( aKey );
    	if ( value == null )
    	{
    		value = sBlank;
    	}
    	else if ( value.length() < 1 )
    	{
    		value = sBlank;
    	}
    	
    	return value;
    }
    static Class systemManagementAPIClass;
    /**
     * Converts ClassNotFoundException into NoClassDefFoundError, so the oLog initializer can use
     * it without handling a checked exception.
     */
    static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}

}
