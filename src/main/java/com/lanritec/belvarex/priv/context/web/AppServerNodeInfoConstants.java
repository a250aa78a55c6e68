/*
 * Holds the map keys, JMX object-name patterns, attribute names and vendor markers that the
 * node-info classes use to query the server's MBeans and build node URLs. The callers match these
 * values by substring or by exact equality, so changing one changes which MBeans, servers or JVMs
 * are recognised.
 */
package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.ModuleVersion;

public class AppServerNodeInfoConstants
{
public static final String VERSION = ModuleVersion.register("$Id: AppServerNodeInfoConstants.java 0 2019-10-10 14:59:42Z - $");
private static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";
public static final String PROTOCOL ="protocol";
public static final String PORTATTRIBUTE = "port";
public static final String HTTP_PROTOCOL ="HTTP";
/**
 * Key under which a ready-made node URL is expected in the node-info map for servers that supply
 * one.
 */
public static final String SOAP_URL = "Url";
/**
 * Object-name patterns for connector MBeans; the second is chosen when serverInfo contains
 * JBOSS_APPSERVER, the first otherwise.
 */
public static final String PORTTOMCATMATCHER = "*:type=Connector,*";
public static final String PORTJBOSSMATCHER ="*web:type=Connector,*";
public static final String JBOSS_APPSERVER = "JBoss";
public static final String SOAP_SERVLET = "/PRSOAPServlet" ;
public static final String PRSERVLET = "/PRServlet" ;
public static final String DEFAULT_PORT = "80";
public static final String WEBSPHERE_PORTATTRIBUTENODE="endPoint";
public static final String WEBSPHERE_PORTATTPARENTNODE="endPointName";
public static final String WEBSPHERE_PORTATTRIBUTENAME="WC_defaulthost";
public static final String WEBSPHERE_PATTERN="Node=:Server=";
public static final String WEBSPHERE_HTTPTRNSPRT="HTTPTransport";
public static final String WEBSPHERE_CONFIGMATCHER="profiles";
public static final String WEBSPHERE_SCHEMEATTRIBUTE="sslEnabled";
public static final String WEBSPHERE_TRANSPORTOBJECTNAME= "HTTPTransport_1";
public static final String WEBSPHERE_ADDRESS= "address";
public static final String FILE_FILTER = "serverindex.xml";
public static final String SCHEME = "scheme";
public static final String DEFAULT_SCHEME = "http";

/* Weblogic attributes */
public static final String WEBLOGIC_8LOOKUPNAME = "weblogic.management.server";


/*Runtime MbeanPattern*/
public static final String RUNTIME_MBEANPATTERN = 	"java.lang:type=Runtime";
/**
 * Attribute of the runtime MBean whose value is tested by substring against the two vendor markers
 * below.
 */
public static final String VM_VENDOR = "VmVendor";
public static final String JVM_JROCKIT = "BEA Systems, Inc";
public static final String JVM_SUN = "Sun Microsystems";

/*GarbageCollector Constants */
public static final String GC_COLLECTIONCOUNT = "CollectionCount";
public static final String GC_COLLECTORNAME = "Name"; 
public static final String GC_MBEANPATTERN = "java.lang:type=GarbageCollector,*";
/**
 * Comma-separated lists of old-generation collector names, one per vendor; the caller splits each
 * list on commas and compares every piece exactly with a collector's Name attribute.
 */
public static final String SUN_GCCOLLECTORNAMES = "MarkSweepCompact, PS MarkSweep,ConcurrentMarkSweep"; 
public static final String JROCKIT_GCCOLLECTORNAMES ="Garbage collection optimized for throughput Old Collector,Static Old collector,Garbage collection optimized for short pausetimes Old Collector,Static Collector";

}
