/*
 * Writes a markup-style diagnostic report of the running deployment into a caller-supplied
 * StringBuffer, using element and attribute helpers inherited from ManagementAPIHelper. The one
 * public method first gathers web-tier environment and class-loader data through SnoopUtils.
 * Unless the web-only setting is "true", it also asks the engine for enterprise-tier details. It
 * then writes a fixed series of Section elements in this order: summary information, the two
 * class-loader chains, JVM runtime figures, sorted system properties, the security manager and
 * web-tier attributes. The private helper adds the servlet container and web server entries inside
 * the summary block, so every start call must be matched by its end call in the same order.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.SnoopUtils;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.BuildInfo;

import java.text.Collator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class CommonRuntimeEnvironment extends ManagementAPIHelper {
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: CommonRuntimeEnvironment.java 0 2019-10-10 14:59:46Z - $");

	/**
	 * Text written as Section names or as the Name of an Entry; the Tier entry's value is either
	 * WEB or WEB_AND_ENTERPRISE.
	 */
	final private static String SECTION           = "Section";
	final private static String SUMMARY_INFORMATION = "SummaryInformation";
	final private static String TIER              = "Tier";
	final private static String SERVLET_CONTAINER = "ServletContainer";
	final private static String WEB_SERVER        = "WebServer";
	final private static String WEB_SERVER_ENVIRONMENT  = "WebServerEnvironment";
	
	
	final private static String ENTERPRISE_TIER_ENVIRONMENT  = "EnterpriseTierEnvironment";
	final private static String ENTERPRISE_TIER_DELEGATE_TYPE = "EnterpriseTierDelegateType";
	final private static String WEB                       = "WebOnly";
    final private static String WEB_AND_ENTERPRISE        = "WebAndEnterprise";
	final private static String BUILD_VERSION             = "BuildVersion";
	final private static String BUILT                     = "BuiltOn";
	final private static String JAVA_VENDOR               = "JavaVendor";
	final private static String JAVA_VERSION              = "JavaVersion";
	final private static String JVM_VENDOR                = "JVMVendor";
	final private static String JVM_NAME                  = "JVMName";
	final private static String JVM_VERSION               = "JVMVersion";
	final private static String OS_ARCHITECTURE           = "OperatingSystemArchitecture";
	final private static String OS_NAME                   = "OperatingSystemName";
	final private static String OS_VERSION                = "OperatingSystemVersion";
	final private static String ATTRIBUTES                = "Attributes";
	

	
	/**
	 * Appends the runtime environment description to the StringBuffer.
	 * 
	 * @param sb A StringBuffer
	 */
	public static void getRuntimeEnvironment( StringBuffer	sb) {
		WebEnvironment env           = WebEnvironment.getInstance();
		// tierEnv supplies the "default Engine bean name" string and the "attributes" TreeMap that
		// are read near the end of the report.
		Map            tierEnv       = SnoopUtils.gatherEnvironment( env);
		Map            loaderInfo    = new HashMap();
		// gatherClassloaders fills loaderInfo under the keys "All classloaders" and "Context
		// classloaders", each read later as a List of strings.
		SnoopUtils.gatherClassloaders( loaderInfo, CommonRuntimeEnvironment.class);

	    // Only the exact string "true" selects web-only mode; a missing setting or any other
	    // value, such as "TRUE", takes the enterprise branch.
	    boolean			webOnly = "true".equals(env.getEnvironmentString("com.lanritec.web.web_tier_only"));		
		
		// Each Section is opened in three steps: appendElementWithAtts starts the tag,
		// appendAttribute adds its Name and appendElementGTNL closes the start tag.
		appendElementWithAtts( 
				sb, SECTION);
			appendAttribute( 
					sb,
					"Name",
					SUMMARY_INFORMATION);
		appendElementGTNL( sb);

			appendElementStart(	sb, "Entries");

			if (webOnly) {
				appendElementStart(	sb, "Entry");
					appendSimpleElement(sb, "Name", TIER);
					appendSimpleElement(sb, "Value", WEB);
				appendElementEnd(sb, "Entry");
			} else {
		     
		     // Defaults reported when the enterprise-tier lookup yields nothing usable: "Unknown"
		     // for the server environment and an empty bean name.
		     String etierServer = "Unknown";
		     String etierDefaultBean = "";
		     
		     Map results = new HashMap();
		     // The caller's PRThread is taken off the container and cleared so invokeEngine runs
		     // with no thread bound. The finally block puts it back whether the call returns or
		     // throws.
		     PRThread thread = ThreadContainer.get();
		        try {				
		            ThreadContainer.clear();
		            // If invokeEngine throws, results stays the empty map created above and the
		            // defaults are written; if it returns null, the block below is skipped.
		            results = (Map)WebEnvironment.getInstance().invokeEngine("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EtierSnoopImpl", null);
		         } catch (Exception e) {
		         } finally {
		            if (thread != null ){
		               ThreadContainer.put(thread);
		               thread = null;
		            }
		         }
		        
		        if (results != null) {
		            // The result nests etierSnoop, then etierenv, then attributes. Each level is
		            // null-checked, so a partial result keeps the defaults. remove takes the
		            // nested maps out of the returned maps.
		            Map etierSnoop = (Map)results.remove("etierSnoop");
		            Map etierEnv = null;
		            if (etierSnoop != null){
		               etierEnv = (Map)etierSnoop.remove("etierenv");       	
		            }

		            if (etierEnv != null){
		               // When the maps exist but a key is absent, get returns null, so null
		               // replaces the default rather than keeping it.
		               etierDefaultBean = (String)etierEnv.get("default Engine bean name");
		               Map etierAttribs = (Map)etierEnv.get("attributes");       

                       if (etierAttribs != null) {                                
                           etierServer = (String)etierAttribs.get("com.lanritec.ejb.server_environment");
                       }
		            }
		        }
		        
	            //wEtier
				appendElementStart(	sb, "Entry");
					appendSimpleElement(sb, "Name", TIER);
					appendSimpleElement(sb, "Value", WEB_AND_ENTERPRISE);
				appendElementEnd(sb, "Entry");
				
				//etierServer
			    appendElementStart(sb, "Entry");
				    appendSimpleElement(sb, "Name", ENTERPRISE_TIER_ENVIRONMENT);
					appendSimpleElement(sb, "Value", etierServer);
				appendElementEnd(sb, "Entry");
				
				//etier bean name
			    appendElementStart(sb, "Entry");
			       appendSimpleElement(sb, "Name", "Enterprise-tier default Engine bean");
				 appendSimpleElement(sb, "Value", etierDefaultBean);
			   	appendElementEnd(sb, "Entry");
			}
			
			// Runs on both branches, so its three entries always follow the tier entries inside
			// the same Entries block.
			deploymentSummary(sb, env);
		   //wEtierBean  
		    appendElementStart(sb, "Entry");
		       appendSimpleElement(sb, "Name", "Web-tier default Engine bean");
			 appendSimpleElement(sb, "Value", (String)tierEnv.get("default Engine bean name"));
		  	appendElementEnd(sb, "Entry");
		  	
		    //eTierDelegateName
		    appendElementStart(sb, "Entry");
		    appendSimpleElement(sb, "Name", ENTERPRISE_TIER_DELEGATE_TYPE);
		    appendSimpleElement(sb, "Value", env.getEnvironmentString("com.lanritec.web.etier_delegate_type"));
		    appendElementEnd(sb, "Entry");
			
			//buildVersion
		    appendElementStart(	sb, "Entry");
			    appendSimpleElement(sb, "Name", BUILD_VERSION);
				// Joins the build fields, e.g. major 7, minor 3 and build name B give "7-3 : B".
				appendSimpleElement(sb, "Value", 
																BuildInfo.getMajorVersion()
																+ "-"
																+ BuildInfo.getMinorVersion()
																+ " : "
																+ BuildInfo.getBuildName());
			appendElementEnd(sb, "Entry");
			
			appendElementStart(sb, "Entry");
		       appendSimpleElement(sb, "Name", BUILT);
			 // Build date and label are joined by " : " in the same way.
			 appendSimpleElement(sb, "Value", BuildInfo.getBuildDate() 
						 + " : " 
						 + BuildInfo.getLabel());
		   	appendElementEnd(sb, "Entry");
		   	
			appendElementStart(sb, "Entry");
		       appendSimpleElement(sb, "Name", JAVA_VENDOR);
			 // Standard JVM system properties; an unset property yields null from getProperty.
			 appendSimpleElement(sb, "Value", System.getProperty("java.vendor"));
		   	appendElementEnd(sb, "Entry");
		   	
			appendElementStart(sb, "Entry");
		   appendSimpleElement(sb, "Name", JAVA_VERSION);
				appendSimpleElement(sb, "Value", System.getProperty("java.version"));
		   	appendElementEnd(sb, "Entry");
		   	
			appendElementStart(sb, "Entry");
		   appendSimpleElement(sb, "Name", JVM_VENDOR);
				appendSimpleElement(sb, "Value", System.getProperty("java.vm.vendor"));
		   	appendElementEnd(sb, "Entry");
		   	
			appendElementStart(sb, "Entry");
		   appendSimpleElement(sb, "Name", JVM_NAME);
				appendSimpleElement(sb, "Value", System.getProperty("java.vm.name"));
		   	appendElementEnd(sb, "Entry");
		   	
			appendElementStart(sb, "Entry");
		   appendSimpleElement(sb, "Name", JVM_VERSION);
				appendSimpleElement(sb, "Value", System.getProperty("java.vm.version"));
		   	appendElementEnd(sb, "Entry");
		   	
			appendElementStart(sb, "Entry");
		   appendSimpleElement(sb, "Name", OS_ARCHITECTURE);
				appendSimpleElement(sb, "Value", System.getProperty("os.arch"));
		   	appendElementEnd(sb, "Entry");
		   	
			appendElementStart(sb, "Entry");
		   appendSimpleElement(sb, "Name", OS_NAME);
				appendSimpleElement(sb, "Value", System.getProperty("os.name"));
		   	appendElementEnd(sb, "Entry");
		   	
			appendElementStart(sb, "Entry");
		   appendSimpleElement(sb, "Name", OS_VERSION);
				appendSimpleElement(sb, "Value", System.getProperty("os.version"));
		   	appendElementEnd(sb, "Entry");
		   	
		  	// Closes the summary Entries and Section opened at the top of the method.
		  	appendElementEnd(sb, "Entries");
		  	
		    appendElementEnd(sb, SECTION);
		  	
			// The list order from gatherClassloaders is kept.
			List list = (List)loaderInfo.get("All classloaders");
			appendElementWithAtts( 
					sb, SECTION);
				appendAttribute( sb,
					"Name",
					"Class Loaders Chain - All");
		    	appendElementGTNL(	sb);
		    	
		  	appendElementStart(	sb, "Entries");
		  	// Entries are numbered from 1, e.g. a three-loader chain is written as Names 1, 2 and
		  	// 3.
		  	for (int i = 0; i < list.size(); i++){ 
		  		appendElementStart(	sb, "Entry");
		  			appendSimpleElement(sb, "Name", Integer.toString(i+1));
		  			appendSimpleElement(sb, "Value", (String)list.get(i));
		  		appendElementEnd(	sb, "Entry");
		      }
		  	appendElementEnd(	sb, "Entries");
		    appendElementEnd(sb, SECTION);
		    
		    // Same layout as the previous section, for the context class-loader chain.
		    list = (List)loaderInfo.get("Context classloaders");
			appendElementWithAtts( 
					  sb, SECTION);
		    appendAttribute( sb,
				    "Name",
				    "Class Loaders Chain - Context");
			appendElementGTNL(	sb);
			    	
		    appendElementStart(	sb, "Entries");
		  		  	for (int i = 0; i < list.size(); i++){ 
		  		  		appendElementStart(	sb, "Entry");
		  		  			appendSimpleElement(sb, "Name", Integer.toString(i+1));
		  		  			appendSimpleElement(sb, "Value", (String)list.get(i));
		  		  		appendElementEnd(	sb, "Entry");
		  		      }
		  		  	appendElementEnd(	sb, "Entries");	    
		    	
			appendElementEnd(sb, SECTION);
		    
			appendElementWithAtts( 
					sb, SECTION);
			appendAttribute( sb,
			 "Name",
				"JVM Runtime Information");
			appendElementGTNL(	sb);
				    	
			appendElementStart(	sb, "Entries");
		    appendElementStart(	sb, "Entry");
				appendSimpleElement(sb, "Name", "Total Memory");
				// Runtime reports memory as raw byte counts. Thread.activeCount is an estimate of
				// live threads in the current thread group.
				appendSimpleElement(sb, "Value", Long.toString(Runtime.getRuntime().totalMemory()));
			appendElementEnd(	sb, "Entry");
		    appendElementStart(	sb, "Entry");
				appendSimpleElement(sb, "Name", "Free Memory");
				appendSimpleElement(sb, "Value", Long.toString(Runtime.getRuntime().freeMemory()));
			appendElementEnd(	sb, "Entry");
			appendElementStart(	sb, "Entry");
				appendSimpleElement(sb, "Name", "Active Count");
				appendSimpleElement(sb, "Value", Integer.toString(Thread.activeCount()));
			appendElementEnd(	sb, "Entry");
		    	appendElementEnd(sb, "Entries");
				appendElementEnd(sb, SECTION);
				
				appendElementWithAtts(
						sb, SECTION);
				appendAttribute(sb, "Name", "JVM System Properties");
				appendElementGTNL(sb);
				appendElementStart(sb, "Entries");
				try
				{
					Properties sysProps = System.getProperties();
					// A Collator-backed TreeMap sorts property names by the default locale's
					// collation rather than by Properties hash order. The casts below assume
					// string keys and values. On any exception, entries already written stay in
					// the buffer and one PRMBeanError entry is added inside the same Entries
					// block.
					TreeMap tm = new TreeMap(Collator.getInstance());
					tm.putAll(sysProps);
					Set s = tm.entrySet();
					for (Iterator i = s.iterator(); i.hasNext();)
					{					
						Map.Entry entry = (Map.Entry) i.next();
						String name = (String) entry.getKey();
						String value = (String) entry.getValue();
						appendElementStart(sb, "Entry");
						appendSimpleElement(sb, "Name", name);
						appendSimpleElement(sb, "Value", value);
						appendElementEnd(sb, "Entry");
					}
				}
				catch (Exception e) {
					String msg = "Error retrieving properties: " +
						e.getMessage();
					appendElementStart(sb, "Entry");
					appendSimpleElement(sb, "Name", "PRMBeanError");
					appendSimpleElement(sb, "Value", msg);
					appendElementEnd(sb, "Entry");
				}
				appendElementEnd(sb, "Entries");
				appendElementEnd(sb, SECTION);
				
				appendElementWithAtts(
					sb, SECTION);
				appendAttribute(sb, "Name", "Security Manager");
				appendElementGTNL(sb);
				appendElementStart(sb, "Entries");
				try
				{
					// Only one entry is written, so its Name is always "1".
					int i = 1;
					SecurityManager sm = System.getSecurityManager();
					String value;
					// Writes the installed security manager's toString, or "none" when no manager
					// is set.
					if (sm != null)
						value = sm.toString();
					else
						value = "none";
					appendElementStart(sb, "Entry");
					appendSimpleElement(sb, "Name", Integer.toString(i++));
					appendSimpleElement(sb, "Value", value);
					appendElementEnd(sb, "Entry");
				}
				catch (Exception e) {
					// A failure here is reported as a PRMBeanError entry, keeping the Section and
					// Entries tags balanced.
					String msg = "Error retrieving security manager information: " +
						e.getMessage();
					appendElementStart(sb, "Entry");
					appendSimpleElement(sb, "Name", "PRMBeanError");
					appendSimpleElement(sb, "Value", msg);
					appendElementEnd(sb, "Entry");
				}
				appendElementEnd(sb, "Entries");
				appendElementEnd(sb, SECTION);
				
				appendElementWithAtts(
						sb, SECTION);
					appendAttribute(sb,
						"Name",
						ATTRIBUTES);
					appendElementGTNL(	    	sb);
				appendElementStart(sb, "Entries");
						// The "attributes" value from tierEnv must be a TreeMap, so entries come
						// out in that map's key order.
						java.util.TreeMap tm = (TreeMap)tierEnv.get("attributes");
				Iterator it=tm.keySet().iterator();
				while(it.hasNext())
				  {
				    String key = (String)it.next();
				    Object o = tm.get(key);
				    String value = null;
				    // A null value is written as the text "null"; a value that is not a String is
				    // written via toString.
				    if (o == null) value = "null";
				    else if (o instanceof java.lang.String) value = (String)o;
				    else  value =  o.toString();
				    // Angle brackets become square brackets so a value such as "List<String>" is
				    // written as "List[String]" and does not look like a tag in the output.
				    value = value.replace('<', '[');
				    value = value.replace('>', ']');
				    appendElementStart(sb, "Entry");
				    appendSimpleElement(sb, "Name", key);
				    appendSimpleElement(sb, "Value", value);
				    appendElementEnd(sb, "Entry");
				  }
				appendElementEnd(sb, "Entries");
				appendElementEnd(sb, SECTION);
		}

    /**
     * Writes three Entry elements from web environment settings. The caller must already have an
     * Entries element open, as getRuntimeEnvironment does in its summary Section.
     */
    private static void deploymentSummary(StringBuffer sb, WebEnvironment env) {
        appendElementStart(sb, "Entry");
        appendSimpleElement(sb, "Name", SERVLET_CONTAINER);
        appendSimpleElement(sb, "Value", env.getEnvironmentString("com.lanritec.web.servlet_container"));
        appendElementEnd(sb, "Entry");
        
        appendElementStart(sb, "Entry");
        appendSimpleElement(sb, "Name", WEB_SERVER);
        appendSimpleElement(sb, "Value", env.getEnvironmentString("com.lanritec.web.server_name_and_version"));
        appendElementEnd(sb, "Entry");
        
        appendElementStart(sb, "Entry");
        appendSimpleElement(sb, "Name", WEB_SERVER_ENVIRONMENT);
        appendSimpleElement(sb, "Value", env.getEnvironmentString("com.lanritec.web.server_environment"));
        appendElementEnd(sb, "Entry");
    }
	
}
