package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * RemoteLogging
 * This MBean lets you add and remove socket appenders that
 * send log events to a remote host.
 * 
 */
public class RemoteLogging extends MBeanHelper 
{
    /**
     * The class literal is resolved once and cached in remoteLoggingClass.
     */
    private static final LogHelper oLog = new LogHelper(RemoteLogging.remoteLoggingClass == null ? (RemoteLogging.remoteLoggingClass = classForName("com.lanritec.belvarex.management.RemoteLogging")) : RemoteLogging.remoteLoggingClass);

    public static final String COPYRIGHT = "Copyright (c) 2005  Northwind Software Ltd.";
    /**
     * Version information.
     */
    public static final String VERSION = ModuleVersion.register("$Id: RemoteLogging.java,v 1.6 2006/05/25 16:29:40 jdoe Exp $");
    
    // MBEAN VERSION NUMBERS SHOULD BE CHANGED AS SUBSEQUENT COMPATIBLE EDITIONS
    // OF THE API ARE RELEASED
    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";

    /**
     * Operation names passed to invokeOperation must match the public static methods of this class
     * exactly.
     */
    private static final String CLASSNAME = "com.lanritec.belvarex.management.RemoteLoggingAPI";    
    private static final String MBEANNAME = "RemoteLogging";
    /**
     * Category is static and therefore shared by all RemoteLogging instances.
     */
    private static String Category = "Logging and Tracing";
    
    /**
     * 
     * @see com.lanritec.belvarex.management.MBeanHelper#getCategory()
     */
    public String getCategory(){ return Category; }

    /**
     * 
     * @see com.lanritec.belvarex.management.MBeanHelper#setCategory(java.lang.String)
     */
    public void setCategory(String aCategory){ Category = aCategory; }

    /**
     * Constructor
     */
    public RemoteLogging(){
    }
    
    /**
     * returns the name of the MBean
     * @see com.lanritec.belvarex.management.MBeanHelper#getName()
     */
    public String getName(){ return MBEANNAME; }
    /**
     * returns the MajorVersion of the MBean
     * @see com.lanritec.belvarex.management.MBeanHelper#getMajorVersion()
     */
    public String getMajorVersion(){ return MBEANMAJORVERSION; }
    /**
     * returns the MinorVersion of the MBean
     * @see com.lanritec.belvarex.management.MBeanHelper#getMinorVersion()
     */
    public String getMinorVersion(){ return MBEANMINORVERSION; }

    /**
     * The method the management console invokes to retrieve a list of the
     * remote loggers that are actively running.
     * @return
     */
    public String ListRemoteLoggers(){

        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "ListRemoteLoggers", null, null));
    }

    /**
     * The method the management console invokes to remove all
     * running loggers.
     * @return
     */
    public String RemoveAll(){

        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "RemoveAll", null, null));
    }

    /**
     * The method the management console invokes to remove the remote logger
     * for a host and port.
     * @return
     */
    public String Remove(String aHost, String aPort){

        // the method signatures for the classes.
        ArrayList types = new ArrayList();
        // Each argument needs a matching type entry in the same position, because types and obs
        // together select the target method's signature.
        types.add(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        types.add(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

        // The values are added in the same order as the parameters: host, then port.
        ArrayList obs = new ArrayList();
        obs.add(aHost);
        obs.add(aPort);
        
        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "Remove", types, obs));
    }

    /**
     * The method the management console invokes to add a remote logger
     * for a host, port and filter.
     * @return
     */
    public String Add(String aHost, String aPort, String aFilter){

        // the method signatures for the classes.
        ArrayList types = new ArrayList();
        // There are three String types for Add(host, port, filter); the count and order must match
        // RemoteLoggingAPI.Add.
        types.add(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        types.add(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        types.add(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        
        ArrayList obs = new ArrayList();
        obs.add(aHost);
        obs.add(aPort);
        obs.add(aFilter);

        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "Add", types, obs));
    }
    


	static Class classForName(String className) {
		try	{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class remoteLoggingClass;
	/**
	 * This is a lazily cached String class shared by Remove and Add; it is null until first use.
	 */
	static Class stringClass;
}
